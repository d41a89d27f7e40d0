package com.raltetra.bible;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltetra.bible.model.BibleSource;
import com.raltetra.bible.model.PresetVersion;

import java.io.File;
import java.util.ArrayList;

import yuku.alkitab.model.BibleBookStore;

/**
 * A bible version: text versions ("txt", "ext") are read chapter by chapter from files, store-backed
 * ones ("yescom", "zbl") through a book store. Equality and the parcel use the id only, because each
 * Part refers back to its Bible.
 */
public class Bible implements Parcelable {
    /**
     * The identity of the bible: equals, hashCode and the parcel all key off it, and equals fails
     * on a null id.
     */
    private final String id;
    private final String format;
    private final ArrayList<Part> parts;
    private final BibleMetadata metadata;
    private final boolean encrypted;
    private String dirName;
    private File file;
    private boolean strongs;
    private String folder;
    private String subFolder;
    private String audioId;
    private BibleSource source;
    private PresetVersion preset;
    private BibleBookStore bookStore;

    public Bible(String id, String format, ArrayList<Part> parts, BibleMetadata metadata, boolean encrypted) {
        this.id = id;
        this.format = format;
        // The list is kept, not copied; loadBibles adds parts to it after construction.
        this.parts = parts;
        this.metadata = metadata;
        this.encrypted = encrypted;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return metadata.getName();
    }

    /**
     * The key verses of this bible carry as their bible name; it is the full name, as every lookup
     * (findBible, stored highlights) goes by name.
     */
    public String getShortName() {
        return metadata.getName();
    }

    public String getFormat() {
        return format;
    }

    public ArrayList<Part> getParts() {
        return parts;
    }

    public BibleMetadata getMetadata() {
        return metadata;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    /** Folder of an external bible, or null to use the app's bible folder. */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getPath() {
        // With no external folder the path is relative to the assets: dirName "kjv" gives
        // "bibles/kjv".
        return file != null ? file.getPath() : "bibles/" + dirName;
    }

    public boolean hasStrongs() {
        return strongs;
    }

    public void setStrongs(boolean strongs) {
        this.strongs = strongs;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getSubFolder() {
        return subFolder;
    }

    public String getAudioId() {
        return audioId;
    }

    public BibleSource getSource() {
        return source;
    }

    public void setSource(BibleSource source) {
        this.source = source;
    }

    public void setPreset(PresetVersion preset) {
        this.preset = preset;
    }

    /** The catalog entry of a version not installed yet, else null. */
    public PresetVersion preset() {
        return preset;
    }

    public boolean hasAudio() {
        return audioId != null;
    }

    public BibleBookStore getBookStore() {
        return bookStore;
    }

    public void setBookStore(BibleBookStore bookStore) {
        this.bookStore = bookStore;
    }

    /** Asks the verse list to number verses itself; the text of every bible here carries its numbers. */
    public boolean isSpecial() {
        return false;
    }

    public boolean isZbl() {
        return "zbl".equals(format);
    }

    public boolean isDatabaseBased() {
        // Store-backed formats are "yescom" and "zbl"; every other format is read as text.
        return "yescom".equals(format) || isZbl();
    }

    /** True when a store source is attached. */
    public boolean isLoaded() {
        return source != null && isDatabaseBased();
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same id are equal even when their parts or metadata differ.
        return this == o || (o instanceof Bible && id.equals(((Bible) o).id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Bible(" + id + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the id, format, encrypted flag and three metadata strings are written; parts,
        // folders, source and store are not, so a copy read back has no parts.
        parcel.writeString(id);
        parcel.writeString(format);
        parcel.writeInt(encrypted ? 1 : 0);
        parcel.writeString(metadata.getName());
        // getShortName gives the name when the short name is empty, so the parcel may carry the
        // name here.
        parcel.writeString(metadata.getShortName());
        parcel.writeString(metadata.getDescription());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Bible> CREATOR = new Creator<Bible>() {
        @Override
        public Bible createFromParcel(Parcel in) {
            String id = in.readString();
            String format = in.readString();
            boolean encrypted = in.readInt() == 1;
            // Read order is name, short name, description, matching writeToParcel; the version is
            // set to 1.
            BibleMetadata metadata = new BibleMetadata(id, in.readString(), 1, in.readString(), format, "", "", in.readString());
            // The result has an empty parts list and no dirName, folder or store; set them again
            // before loading text.
            return new Bible(id, format, new ArrayList<>(), metadata, encrypted);
        }

        @Override
        public Bible[] newArray(int size) {
            return new Bible[size];
        }
    };
}
