package com.raltetra.bible.model;

/**
 * An installed version, one row of the sources table.
 */
public class BibleSource {
    public String id;
    public String name;
    public String description;
    public String region;
    public String code;
    public String path;
    public int order;
    public String presetName;
    public boolean chosen;
    public boolean active;
    /** The modifyTime of the preset this copy was installed from. */
    public int modifyTime;

    public boolean isChosen() {
        return chosen;
    }

    public boolean isActive() {
        return active;
    }
}
