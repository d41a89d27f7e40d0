/*
 * Scales a text range by a relative size, then paints it in a fixed color, with optional
 * synthesized bold and underline.
 */
package com.raltetra.bible.util

import android.text.TextPaint
import android.text.style.RelativeSizeSpan

class VerseNumberSpan(private val color: Int, size: Float, private val bold: Boolean = false, private val underline: Boolean = false) : RelativeSizeSpan(size) {

    override fun updateDrawState(ds: TextPaint?) {
        if (ds != null) {
            // The superclass call runs first to apply the size, and the fields set after it take
            // effect, so size 0.7f draws at 70 percent in the given color.
            super.updateDrawState(ds)

            ds.color = color
            ds.isFakeBoldText = bold
            ds.isUnderlineText = underline
        }
    }
}
