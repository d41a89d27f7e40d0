/*
 * Keeps one parsed catalog in a static field shared by all callers. get loads it on first use, and
 * useLatest loads it again. Both methods are synchronized on the class, so a reload and a read
 * never overlap.
 */
package com.raltetra.bible.model;

import com.raltetra.bible.App;
import com.raltetra.bible.TextReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalog of versions that can be installed, read from version_config.json: a downloaded copy
 * when there is one, else the one in the app's assets.
 */
public class VersionConfig {
    private static final String FILE_NAME = "version_config.json";
    private static VersionConfig current;

    public List<PresetVersion> presets = new ArrayList<>();

    public static synchronized VersionConfig get() {
        if (current == null) useLatest();
        return current;
    }

    public static synchronized void useLatest() {
        // A downloaded copy takes precedence; if reading it fails, json stays null and the assets
        // copy is not tried.
        File downloaded = StorageFiles.findFile(FILE_NAME);
        String json = null;
        if (downloaded != null) {
            json = TextReader.read(downloaded);
        } else {
            try (InputStream in = App.Companion.getInstance().getAssets().open(FILE_NAME)) {
                json = TextReader.read(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        VersionConfig config = json == null ? null : App.Companion.getInstance().getJsonMapper().fromJson(json, VersionConfig.class);
        // A failed read, or a parse that gives null, leaves an empty catalog, so get never returns
        // null.
        current = config != null ? config : new VersionConfig();
    }

    public PresetVersion getPreset(String presetName) {
        // Returns the first preset whose name matches; presets with no name are skipped, and the
        // result is null when none matches.
        for (PresetVersion preset : presets) {
            if (preset.presetName != null && preset.presetName.equals(presetName)) return preset;
        }
        return null;
    }
}
