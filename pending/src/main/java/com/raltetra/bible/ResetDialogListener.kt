package com.raltetra.bible

import c.a.a.b_2
import c.a.a.f_2
import com.raltetra.bible.util.DrawingView

/**
 * Rebuilds the stickers using the stored selectionPoint, then clears the selection.
 */
internal class ResetDialogListener(private val outer: ResetClickListener) : f_2.m {
    override fun a(dialog: f_2, which: b_2) {
        outer.activity.setVerseText(outer.verse)
        val drawingView: DrawingView? = outer.activity.drawingView
        drawingView?.clearSelection()
    }
}
