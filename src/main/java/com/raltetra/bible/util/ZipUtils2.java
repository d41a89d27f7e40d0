package com.raltetra.bible.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils2 {

    /**
     * Entries are collected from zipEntryDirectory when given, otherwise from startDirectory, but
     * names are always made relative to startDirectory.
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
            // Strips the canonical start path plus its separator, so "/a/b/c.txt" under "/a"
            // becomes "b/c.txt"; each file must lie beneath startDirectory.
            ZipEntry zipEntry = new ZipEntry(new String(childFile.getCanonicalPath().substring(startDirectory.getCanonicalPath().length() + 1, childFile.getCanonicalPath().length())));

            String path = childFile.getCanonicalPath();
            zipOutputStream.putNextEntry(zipEntry);
            FileInputStream in = new FileInputStream(childFile);

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream; a zero-length read writes nothing and loops again.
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


    private static void collectFiles(List childFiles, File folder) {
        // Recurses depth-first; directories themselves get no entries, so empty directories are
        // left out of the archive.
        for (File child : folder.listFiles()) {
            if (child.isDirectory())
                collectFiles(childFiles, child);
            else
                childFiles.add(child);

        }
    }
}
