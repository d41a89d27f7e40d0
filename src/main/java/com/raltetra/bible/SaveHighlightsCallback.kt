package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * On the dialog button, sorts the verse's highlights and writes the verse to the "highlights"
 * table with updateOrInsert inside the database's use block. It then redraws the verse when an
 * adapter was given.
 */
internal class SaveHighlightsCallback(private val verse: Verse, private val adapter: ChapterVerseAdapter?): MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        App.instance.database.use {
            verse.highlights.sort()

            updateOrInsert("highlights", null, verse)
        }

        adapter?.invalidateVerse(verse)
    }
}
