package com.raltetra.bible.bookmark

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

/**
 * Read access to the legacy bookmark database (BookMarkDB, table bookmarks).
 */
class BookMarkStore(private val context: Context) {
    private var db: SQLiteDatabase? = null

    fun open() {
        db = SQLiteDatabase.openDatabase(context.getDatabasePath("BookMarkDB").path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /** Every legacy bookmark, or null when the table cannot be read. */
    fun queryBookmarks(): Cursor? = try {
        db?.query("bookmarks", null, null, null, null, null, null)
    } catch (e: SQLiteException) {
        e.printStackTrace()
        null
    }

    fun close() {
        db?.close()
    }
}
