/*
 * Describes one recently read location and maps it to and from database rows. The location is made
 * of a bible, book, chapter and verse plus a part index and a book index. fromCursor reads a row
 * by the companion's column names, and toContentValues writes the same six columns. The toString
 * text is built once, at construction.
 */
package com.raltetra.bible

import android.content.ContentValues
import android.database.Cursor

class RecentData(
        val bibleName: String,
        val bookName: String,
        var verseIndex: Int,
        val chapter: Int,
        val partIndex: Int,
        val bookIndex: Int) {

    /**
     * Built once from bookName, chapter and bibleName, so later changes to verseIndex do not alter
     * this text.
     */
    private val toStr = "$bookName $chapter [$bibleName]"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RecentData) return false

        if (bibleName != other.bibleName) return false
        if (bookName != other.bookName) return false
        if (verseIndex != other.verseIndex) return false
        if (chapter != other.chapter) return false
        if (partIndex != other.partIndex) return false
        if (bookIndex != other.bookIndex) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bibleName.hashCode()
        result = 31 * result + bookName.hashCode()
        result = 31 * result + verseIndex
        result = 31 * result + chapter
        result = 31 * result + partIndex
        result = 31 * result + bookIndex
        return result
    }

    companion object {
        val DB_BOOK = "book_name"
        val DB_BIBLE = "bible_name"
        val DB_VERSE_INDEX = "verse_index"
        val DB_PART_INDEX = "part_index"
        val DB_CHAPTER = "chapter"
        val DB_BOOK_INDEX = "book_index"

        fun fromCursor(c: Cursor): RecentData {

            // getColumnIndex returns -1 for a column missing from the cursor, so the query must
            // select all six columns.
            val bibleName = c.getString(c.getColumnIndex(DB_BIBLE))
            val bookName = c.getString(c.getColumnIndex(DB_BOOK))
            val verseIndex = c.getInt(c.getColumnIndex(DB_VERSE_INDEX))
            val chapter = c.getInt(c.getColumnIndex(DB_CHAPTER))
            val partIndex = c.getInt(c.getColumnIndex(DB_PART_INDEX))
            val bookIndex = c.getInt(c.getColumnIndex(DB_BOOK_INDEX))

            return RecentData(bibleName, bookName, verseIndex, chapter, partIndex, bookIndex)
        }
    }

    fun toContentValues(): ContentValues {

        return ContentValues().apply {
            put(DB_BOOK, bookName)
            put(DB_BIBLE, bibleName)
            put(DB_CHAPTER, chapter)
            put(DB_VERSE_INDEX, verseIndex)
            put(DB_PART_INDEX, partIndex)
            put(DB_BOOK_INDEX, bookIndex)
        }
    }

    override fun toString(): String {
        return toStr
    }
}
