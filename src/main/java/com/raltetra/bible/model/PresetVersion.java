package com.raltetra.bible.model;

/**
 * A version of the catalog (VersionConfig) that can be installed.
 */
public class PresetVersion {
    public String id;
    public String name;
    public String description;
    public String code;
    public String region = "";
    public String bibleName;
    public String presetName;
    public boolean unavailable;
    /** Release time of the version's file; a newer one than an installed copy's is an update. */
    public int modifyTime;
}
