/*
 * Offers three static helpers over java.util.zip. unzipStream writes the first file entry of a
 * stream to a single file and reports failure by starting ErrorActivity. unzip extracts every
 * entry of a zip file under a directory and returns whether it succeeded. zipFiles packs a folder
 * tree into a new zip with entry names relative to a start folder, using collectFiles to gather
 * the files and writeEntries to stream them.
 */
package com.raltetra.bible.util;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import com.raltetra.bible.ErrorActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Nothing is thrown on failure: the exception is logged and ErrorActivity is started from
     * context.
     */
    public static void unzipStream(ZipInputStream zipStream,
                                   String targetDirectory, File targetPath, Context context) {
        boolean lowSpace = false;
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[4096];
            while ((ze = zipStream.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Directory entries are skipped, so the first non-directory entry is the one
                // extracted.
                if (ze.isDirectory()) {
                    zipStream.closeEntry();
                    continue;
                }
                // The entry is written over targetPath whatever its name in the archive.
                FileOutputStream fout = new FileOutputStream(targetPath);
                while ((count = zipStream.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                }
                zipStream.closeEntry();
                fout.close();
                // only the first file entry is extracted
                break;
            }
            zipStream.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            // StatFs needs an existing path: the nearest existing folder is on the same volume.
            File statPath = targetPath;
            while (!statPath.exists() && statPath.getParentFile() != null)
                statPath = statPath.getParentFile();
            StatFs stat = new StatFs(statPath.getPath());
            long bytesAvailable;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
            // Integer division into whole megabytes; 10.9 MB free gives 10, which counts as low
            // space.
            long megAvailable = bytesAvailable / 1048576;
            if (megAvailable <= 10)
                lowSpace = true;
            Intent in = new Intent(context, ErrorActivity.class);
            in.putExtra(ErrorActivity.ErrorExtras.getTitleKey(), "DECOMPRESSION ERROR");
            in.putExtra(ErrorActivity.ErrorExtras.getMessageKey(), lowSpace ? "- NO SPACE ON INTERNAL/EXTERNAL STORAGE\n\n" + "- " + e.getMessage() : "- " + e.getMessage());
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(in);
        }
    }

    /**
     * Returns true once every entry is written and false on an IOException. An entry whose path
     * resolves outside targetDirectory throws SecurityException, which is not an IOException, so
     * it reaches the caller; the finally block still closes the zip file.
     */
    public static boolean unzip(File _zipFile, File targetDirectory) {
        ZipFile zipfile = null;
        ZipEntry zipentry;
        BufferedInputStream is = null;
        try {
            targetDirectory.mkdirs();
            zipfile = new ZipFile(_zipFile, ZipFile.OPEN_READ);

            Enumeration<? extends ZipEntry> e = zipfile.entries();

            while (e.hasMoreElements()) {

                zipentry = e.nextElement();
                File targetFile = new File(targetDirectory, zipentry.getName());
                // Canonical paths resolve any .. in entry names first. The separator is appended
                // so that a sibling folder such as out2 does not pass the prefix test for out.
                if (!targetFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Bad file - potential security attack attempt detected!");
                }
                // Parents are created for every entry, so files in nested folders can be written
                // even when their directory entry comes later or is absent.
                targetFile.getParentFile().mkdirs();  // create parent dir if required
                if (!zipentry.isDirectory()) {  // this is the file

                    is = new BufferedInputStream(zipfile.getInputStream(zipentry));
                    int currentByte;
                    byte[] buffer = new byte[8192];
                    FileOutputStream fos = new FileOutputStream(targetFile); // write file
                    BufferedOutputStream targetFileOutputStream = new BufferedOutputStream(fos);

                    try {
                        while ((currentByte = is.read(buffer)) != -1) {
                            targetFileOutputStream.write(buffer, 0, currentByte);
                        }
                        targetFileOutputStream.flush();
                    } finally {
                        targetFileOutputStream.close();
                    }
                    is.close();

                }

            }
            // Each entry's input stream is closed after its copy; closing again does nothing.
            if (is != null)
                is.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipfile != null)
                try {
                    zipfile.close();
                } catch (IOException ignored) {
                }
        }
    }


    /**
     * Files are gathered from zipEntryDirectory, or from startDirectory when it is null. Each
     * entry is named by its path relative to startDirectory, so zipEntryDirectory must lie inside
     * it. For example, start /a and file /a/b/c.txt give the entry b/c.txt.
     */
    public static void zipFiles(File startDirectory, File zipEntryDirectory, File zipPath) throws IOException {
        ArrayList<File> childFiles = new ArrayList<File>();
        collectFiles(childFiles, zipEntryDirectory != null ? zipEntryDirectory : startDirectory);
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipPath))) {
            writeEntries(childFiles, startDirectory, zipOutputStream);
        }
    }

    private static void writeEntries(List<File> childFiles, File startDirectory, ZipOutputStream zipOutputStream) throws IOException {

        for (File childFile : childFiles) {
            ZipEntry zipEntry = new ZipEntry(new String(childFile.getCanonicalPath().substring(startDirectory.getCanonicalPath().length() + 1, childFile.getCanonicalPath().length())));

            String path = childFile.getCanonicalPath();
            zipOutputStream.putNextEntry(zipEntry);
            FileInputStream in = new FileInputStream(childFile);

            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = in.read(buffer)) >= 0) {
                    zipOutputStream.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            zipOutputStream.closeEntry();
            System.out.println("Zipped file:" + path);
        }

        // Closing the zip stream also closes the file stream; after an exception zipFiles closes
        // both.
        zipOutputStream.close();
    }


    /**
     * Recurses depth first and adds only files, so empty folders produce no entries. folder must
     * be a readable directory; otherwise listFiles returns null and the loop throws
     * NullPointerException.
     */
    private static void collectFiles(List childFiles, File folder) {
        for (File child : folder.listFiles()) {
            if (child.isDirectory())
                collectFiles(childFiles, child);
            else
                childFiles.add(child);

        }
    }
}
