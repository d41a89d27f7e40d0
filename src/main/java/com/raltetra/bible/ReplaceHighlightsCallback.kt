package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * On the dialog button, replaces the verse's highlights with the given list and sets its
 * background color. The change is made in memory only, and the dialog is not dismissed here.
 */
internal class ReplaceHighlightsCallback(private val verse: Verse, private val list: ArrayList<Highlight>, private val color: Int): MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        verse.highlights.clear()
        verse.highlights.addAll(list)
        verse.highlightColor = color
    }
}
