package com.raltetra.bible;

/**
 * Descriptive data of a bible version; external versions are read from files, the others from the
 * app's assets.
 */
public class BibleMetadata {
    private final String id;
    private final String name;
    /**
     * loadBibles and Bible's parcel reader both pass 1.
     */
    private final int version;
    private final String shortName;
    private final String format;
    private final String language;
    private final String publisher;
    private final String description;
    /**
     * The only field that can change after construction.
     */
    private boolean external;

    public BibleMetadata(String id, String name, int version, String shortName, String format,
                         String language, String publisher, String description) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.shortName = shortName;
        this.format = format;
        this.language = language;
        this.publisher = publisher;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    /** The short name, or the name when there is none. */
    public String getShortName() {
        return shortName == null || shortName.isEmpty() ? name : shortName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }
}
