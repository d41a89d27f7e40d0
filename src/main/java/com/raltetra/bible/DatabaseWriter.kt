/*
 * Adds SQLiteDatabase helpers for the highlights table and the cross-reference tables, plus small
 * verse and text helpers. Highlight rows are keyed by five columns (partIndex, bible_name,
 * bookIndex, chapter, verseNum), taken from a Verse; updateOrInsert first probes that key with
 * getVerseFromDB and then updates or inserts. Cross-reference lookups key on from_end equal to an
 * ari. Query failures from SQLiteException are printed and turned into a null cursor or a zero
 * count, so callers must handle both.
 */
package com.raltetra.bible

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.SparseArray
import com.raltetra.bible.util.JavaUtils
import yuku.alkitab.util.Ari

// Empty array checker
fun <E> isNullOrEmpty(array: SparseArray<E>?): Boolean {
    return checkEmpty(array)
}

private fun <E> checkEmpty(array: SparseArray<E>?): Boolean {
    // True for a null array or one with no entries.
    return array == null || array.size() == 0
}

// Verse builder
private fun verseText(verse: Verse, prefixes: String? = null, postprefixes: String? = null): String {
    return DpUtils.formatVerse(verse, prefixes, postprefixes)
}

// Removal of special characters
fun String.removeYesFormating(): String {
    return JavaUtils.removeSpecialCodes(this, true, null, null)
}

/**
 * This method update row if not exist create new one.
 */
fun SQLiteDatabase.updateOrInsert(table: String, nullColumnHack: String?, vers: Verse) {
    // A limit of 1 is enough to tell whether the key exists, and the cursor is closed before
    // writing.
    val c = getVerseFromDB(vers, 1)
    // A null cursor from a failed query counts as zero, so the verse is inserted.
    val count = c?.count ?: 0
    c?.close()
    if (count > 0) {
        val whereClause = "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?"
        val whereArgs = arrayOf<String>(
            vers.partIndex.toString(), vers.bibleName, vers.bookIndex.toString(),
            vers.chapter.toString(), vers.verseNum)
        update(table, vers.contentValue, whereClause, whereArgs)
    } else {
        // The row is written from the verse's contentValue on both paths.
        insert(table, nullColumnHack, vers.contentValue)
    }
}

/** Deletes the verse's rows, found by the same five-column key as updateOrInsert. */
fun SQLiteDatabase.deleteRows(table: String, nullColumnHack: String?, vers: Verse) {
    delete(table, "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
        arrayOf(vers.partIndex.toString(), vers.bibleName, vers.bookIndex.toString(), vers.chapter.toString(), vers.verseNum))
}

fun SQLiteDatabase.updatebyid(table: String, nullColumnHack: String?, vers: Verse, id: Int) {
    val whereClause = "id = ?"
    val whereArgs = arrayOf(id.toString())
    // Only the id is matched here, unlike the five-column key used above.
    update(table, vers.contentValue, whereClause, whereArgs)
}

fun loadVerse(bible: Bible?, ari: Int): Verse? {
    val vers: Verse?
    val book = Ari.toBook(ari)
    val chapter = Ari.toChapter(ari)
    val position = App.instance.readingPosition
    // Sets the shared reading position to the ari's book and chapter before loading, a side effect
    // that stays after the call.
    position!!.setPosition(book.getTestament(bible), book.toTestamentBookIndex(bible), chapter)
    // Database-based bibles load one verse through loadSingleVerseText; the others resolve it by
    // ari.
    vers = if (bible!!.isDatabaseBased) loadSingleVerseText(
        bible,
        App.instance.readingPosition!!,
        ari,
        true
    ) else getVerseByAri(ari, bible, App.instance.readingPosition!!, true)
    return vers
}

/**
 * This method query for highlights.
 */
fun SQLiteDatabase.getVerseFromDB(vers: Verse, limit: Int): Cursor? {
    var c: Cursor? = null
    try {
        // A limit of 1 or more adds a LIMIT clause; zero or a negative value returns every
        // matching row.
        if (limit >= 1) c = query(
            "highlights", null,
            "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
            arrayOf(vers.partIndex.toString(),
            vers.bibleName, vers.bookIndex.toString(),
            vers.chapter.toString(), vers.verseNum),
            null, null, null, limit.toString() + ""
        )
        else {
            c = query(
                "highlights", null,
                "partIndex= ? AND bible_name = ? AND bookIndex =? AND chapter =? AND verseNum =?",
                arrayOf(vers.partIndex.toString(),
                vers.bibleName, vers.bookIndex.toString(),
                vers.chapter.toString(), vers.verseNum),
                null, null, null
            )
        }
    } catch (e: SQLiteException) {
        e.printStackTrace()
    }
    // Null when the query threw.
    return c
}

// Query xre for counting
fun SQLiteDatabase.getXrefCount(ari: Int): Int {
    var count = 0
    try {
        // Counts availability rows whose from_end matches the ari, and returns 0 if the query
        // fails.
        count = DatabaseUtils.queryNumEntries(this, "indexr_availablity", "from_end='$ari'").toInt()
    } catch (e: SQLiteException) {
        e.printStackTrace()
    }
    return count
}

/**
 * This method query from xre using book_id.
 */
fun SQLiteDatabase.getXrefForAri(ari: Int, limit: Int = 8, requestAvailable: Boolean = false): Cursor? {
    var c: Cursor? = null
    try {
        when (requestAvailable) {
            // Availability mode fetches at most one row, which is only enough to test presence.
            true -> c = query("indexr_availablity", null, "from_end= ?", arrayOf<String>(ari.toString()), null, null, null, "1")
            
            // Otherwise the strongest cross-references come first, up to limit rows (8 by
            // default).
            false -> c = query("indexr", null, "from_end = '$ari'", null, null, null, "weight desc", limit.toString())
        }
    } catch (e: SQLiteException) {
        e.printStackTrace()
    }
    return c
}
