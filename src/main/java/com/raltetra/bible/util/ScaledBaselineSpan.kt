/*
 * Raises text by a part of the font ascent set by the scale, the same when drawing and when
 * measuring.
 */
package com.raltetra.bible.util

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class ScaledBaselineSpan(private val scale: Float) : MetricAffectingSpan()
{
    override fun updateDrawState(textPaint: TextPaint)
    {
        // Ascent is negative, so an ascent of -40 with scale 2 adds -10, which lifts the text.
        textPaint.baselineShift += (textPaint.ascent() / (2 * scale)).toInt()
    }

    override fun updateMeasureState(textPaint: TextPaint)
    {
        textPaint.baselineShift += (textPaint.ascent() / (2 * scale)).toInt()
    }
}
