/*
 * Span that replaces the font of its text range with a given Typeface. Drawing and measuring both
 * apply the same typeface, so layout widths match the glyphs drawn.
 */
package com.raltetra.bible.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    // An <code>android.graphics.Paint</code> that enables us to modify the span
    // text
    private fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }

    /**
     * A null paint is skipped here; measuring has no such check.
     */
    override fun updateDrawState(textPaint: TextPaint?) {
        if (textPaint != null) {
            applyTypeface(textPaint)
        }
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        applyTypeface(textPaint)
    }

}
