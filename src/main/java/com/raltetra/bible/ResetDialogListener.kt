/*
 * On OK, rebuilds the activity's verse stickers from the stored verse, then clears the drawing
 * view's selection.
 */
package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class ResetDialogListener(private val outer: ResetClickListener) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        outer.activity.setVerseText(outer.verse)
        outer.activity.drawingView?.clearSelection()
    }
}
