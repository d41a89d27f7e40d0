/*
 * Groups a book's verses under one title for an expandable list, with equality and hashing based
 * only on the book number.
 */
package com.raltetra.bible.expand;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * Group of verses belonging to one book; two groups are equal when their book numbers match.
 */
public class BookGroup extends ExpandableGroup<VerseInfo> {

    private int bookNumber;

    public BookGroup(String title, List<VerseInfo> items, int bookNumber) {
        super(title, items);
        this.bookNumber = bookNumber;
    }

    public int getBookNumber() {
        return bookNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BookGroup)) return false;
        BookGroup other = (BookGroup) obj;
        // Title and items are ignored, so two groups with book number 5 but different titles
        // compare equal.
        if (getBookNumber() != other.getBookNumber()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal groups share their book number.
        return getBookNumber();
    }
}
