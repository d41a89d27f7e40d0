/*
 * Resolves the app's working directories and files, creating each directory when it is absent.
 * "zoeexploded", "com" and "zoe" sit under the app's private files dir, and ".com615" sits on
 * external storage. findFile checks the private "com" dir first and falls back to the external
 * one.
 */
package com.raltetra.bible.model;

import android.os.Environment;

import com.raltetra.bible.App;

import java.io.File;

public class StorageFiles {

    // Exploded dir
    public static File getExplodedDir() {
        final File ret = new File(App.Companion.getInstance().getFilesDir(), "zoeexploded");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    public static File findFile(String fileName) {
        // Only a file that both exists and is readable counts. If neither location has one, the
        // result is null.
        File ret = new File(getInternalComDir(), fileName);
        if (ret.exists() && ret.canRead()) {
            return ret;
        }
        ret = new File(getExternalDir(), fileName);
        if (ret.exists() && ret.canRead()) {
            return ret;
        }
        return null;
    }

    private static File getExternalDir() {
        // Calling this also creates the external directory, so a failed private lookup in findFile
        // can leave an empty ".com615" behind.
        final File ret = new File(Environment.getExternalStorageDirectory(), ".com615");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    // Com dir
    public static File getComFile(String leaf) {
        // Unlike findFile, this never checks that the file exists and never looks on external
        // storage.
        return new File(getInternalComDir(), leaf);
    }

    private static File getInternalComDir() {
        final File ret = new File(App.Companion.getInstance().getFilesDir(), "com");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    // Zoe dir
    public static File getZoeFile(String leaf) {
        return new File(getZoeDir(), leaf);
    }

    public static File getZoeDir() {
        final File ret = new File(App.Companion.getInstance().getFilesDir(), "zoe");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

}
