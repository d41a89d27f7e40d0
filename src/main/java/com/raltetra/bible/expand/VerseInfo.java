/*
 * Holds one verse's location as plain fields, fills them from a packed verse id, builds a display
 * label lazily and can travel in a Parcel.
 */
package com.raltetra.bible.expand;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltetra.bible.TextUtilsKt;

import yuku.alkitab.util.Ari;

/**
 * Verse's info converted into object.
 */
public class VerseInfo implements Parcelable {

    /**
     * Stays -1 until loadVerse or the Parcel constructor sets it.
     */
    public int verseId = -1;
    public int bookId = 0;
    public int partIndex = 0;
    public int bookIndex = 0;
    public int chapter = 1;
    public String verse = "1";
    public String bookName = "";
    private String label = null;

    public VerseInfo() {
    }

    public String getLabel() {
        // The label is cached on first use, so a bookName set later appears only after buildLabel
        // runs again; the label is not parcelled and is rebuilt here after unparcelling.
        if (label == null) buildLabel();
        return label;
    }

    public void buildLabel() {
        // With bookName "Genesis", chapter 1 and verse "1", this gives "Genesis 1:1".
        label = bookName + " " + chapter + ":" + verse;
    }

    public void loadVerse(int verseId) {
        // Splits verseId with the Ari helpers into book, chapter and verse, and leaves bookName
        // and the cached label unchanged.
        this.verseId = verseId;
        int book = Ari.toBook(verseId);
        this.bookId = book;
        this.bookIndex = TextUtilsKt.toTestamentBookIndex(book, null);
        this.partIndex = TextUtilsKt.getTestament(book, null);
        this.chapter = Ari.toChapter(verseId);
        this.verse = Ari.toVerse(verseId) + "";
    }

    protected VerseInfo(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them, so changing one side
        // alone would shift every later field.
        verseId = in.readInt();
        bookId = in.readInt();
        partIndex = in.readInt();
        bookIndex = in.readInt();
        chapter = in.readInt();
        verse = in.readString();
        bookName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(verseId);
        dest.writeInt(bookId);
        dest.writeInt(partIndex);
        dest.writeInt(bookIndex);
        dest.writeInt(chapter);
        dest.writeString(verse);
        dest.writeString(bookName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VerseInfo> CREATOR = new Creator<VerseInfo>() {
        @Override
        public VerseInfo createFromParcel(Parcel in) {
            return new VerseInfo(in);
        }

        @Override
        public VerseInfo[] newArray(int size) {
            return new VerseInfo[size];
        }
    };

}
