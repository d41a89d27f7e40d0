/*
 * Moves every bookmark row out of the older "BookMarkDB" database into the "highlights" table and
 * then deletes that old database. If the file is absent, the method returns at once, so after a
 * completed run later calls do nothing. Each row is read through BookMarkStore's cursor and
 * rebuilt as a Verse that carries the row's note and a fixed highlight colour. The Verse is then
 * written with updateOrInsert.
 */
package com.raltetra.bible.bookmark

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.raltetra.bible.DpUtils
import com.raltetra.bible.Verse
import com.raltetra.bible.database
import com.raltetra.bible.updateOrInsert

class BookmarkMigrator() {
    companion object {
        fun migrateBookmarks(appContext: Context) {
            val dbPath = appContext.getDatabasePath("BookMarkDB")
            if (!dbPath.exists()) {
                return
            }
            val bookMarkStore = BookMarkStore(appContext)
            bookMarkStore.open()
            val cursor = bookMarkStore.queryBookmarks()
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val lang = cursor.getInt(cursor.getColumnIndex("Language"))
                        val verseNum =
                            DpUtils.getVerseNumber(
                                cursor.getString(cursor.getColumnIndex("Verse"))
                            )
                        val verseText =
                            cursor.getString(cursor.getColumnIndex("Verse"))
                        val chapter =
                            cursor.getInt(cursor.getColumnIndex("Chapter"))
                        val bookIndex = cursor.getInt(cursor.getColumnIndex("BookPosition"))
                        val partIndex = cursor.getInt(cursor.getColumnIndex("BiblePart"))
                        var bibleName: String
                        // Language code 0 selects the Amharic title; every other code falls
                        // through to the King James title.
                        if (lang == 0) {
                            bibleName = "አማርኛ 1954"
                        } else {
                            bibleName = "King James Version"
                        }
                        val bookName = cursor.getString(cursor.getColumnIndex("BookName"))

                        val verse = Verse(verseNum, verseText, chapter, false, bookIndex, partIndex, bibleName, bookName)

                        verse.note = cursor.getString(cursor.getColumnIndex("Notes"))


                        // The eight-digit form is read as alpha followed by RGB, so each migrated
                        // highlight gets the same partly transparent colour.
                        verse.highlightColor = Color.parseColor("#76ffd621")

                        // Each row is written in its own database.use call, separate from the
                        // still-open BookMarkStore connection.
                        appContext.database.use { db ->
                            db.updateOrInsert(
                                "highlights", null, verse
                            )
                        }

                        Log.d("MigrateTool", "adding verse " + verse.verse)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            bookMarkStore.close()
            // The old database is deleted only after the store is closed, and only when the loop
            // finished without throwing.
            appContext.deleteDatabase("BookMarkDB")
        }
    }
}
