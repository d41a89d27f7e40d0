/*
 * Holds one book's name, short name, chapter count and index, all fixed at construction. Equality
 * and hashing compare all four values, and the book travels between screens as a Parcelable, so
 * the write and read orders must match.
 */
package com.raltetra.bible;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One book of a bible part. Its value-based hash code also serves as the audio download group id.
 */
public class Book implements Parcelable {
    private final String name;
    private final String shortName;
    private final int chapterCount;
    private final int number;

    public Book(String name, String shortName, int chapterCount, int number) {
        this.name = name;
        this.shortName = shortName;
        this.chapterCount = chapterCount;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    /** Index of the book inside its part. */
    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Book)) return false;
        Book book = (Book) o;
        // No part or bible is compared, so two books with equal values from different parts or
        // bibles count as equal.
        return chapterCount == book.chapterCount && number == book.number
                && Objects.equals(name, book.name) && Objects.equals(shortName, book.shortName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, shortName, chapterCount, number);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is name, shortName, chapterCount, number; createFromParcel reads in this
        // same order, so changing one side alone would swap the fields.
        parcel.writeString(name);
        parcel.writeString(shortName);
        parcel.writeInt(chapterCount);
        parcel.writeInt(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order in
            // writeToParcel.
            return new Book(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
