package com.raltetra.bible.util

import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.raltetra.bible.DpUtils
import com.raltetra.bible.Highlight
import com.raltetra.bible.Verse
import com.raltetra.bible.widgets.MultiHighlightTextView

/**
 * Shows the verse's background colour and each of its highlight ranges on the text [view] holds,
 * and the verse's reference on [titleView].
 */
@Suppress("UNUSED_PARAMETER")
fun applyHighlights(view: MultiHighlightTextView, verse: Verse, flag: Boolean, titleView: TextView, extra: Any?, textSize: Float) {
    view.textSize = textSize
    // Rebuilt from plain text, so spans from an earlier call are dropped, not stacked.
    val text = SpannableString(view.text.toString())
    // Zero means the verse has no background colour, so no span is set.
    if (verse.highlightColor != 0) {
        text.setSpan(BackgroundColorSpan(verse.highlightColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Ranges are clamped to the text, so offsets past its end do not throw.
    for (h in verse.highlights) {
        text.setSpan(BackgroundColorSpan(h.color), h.start.coerceIn(0, text.length), h.end.coerceIn(0, text.length),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    view.text = text
    titleView.text = DpUtils.verseLabel(verse)
}

/** Labels [chip] with the highlighted words of [text], colours it like the highlight and adds it to [group]. */
fun bindHighlightChip(h: Highlight, chip: Chip, group: ChipGroup, text: String) {
    // The end is clamped to at least the clamped start, so a reversed range gives an empty label
    // instead of an exception.
    chip.text = text.substring(h.start.coerceIn(0, text.length), h.end.coerceIn(h.start.coerceIn(0, text.length), text.length))
    chip.chipBackgroundColor = ColorStateList.valueOf(h.color)
    group.addView(chip)
}
