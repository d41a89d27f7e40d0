package com.raltetra.bible.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A note editor that rules a line under each line of text, like a notepad.
 */
class LinedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = 0x33000000
    }

    override fun onDraw(canvas: Canvas) {
        // At least as many rules as fit the view's height, so an empty note is still ruled.
        val lines = maxOf(lineCount, height / lineHeight)
        // The first line's baseline; each rule is drawn 4 px below a baseline.
        var baseline = getLineBounds(0, null)
        for (i in 0 until lines) {
            canvas.drawLine(0f, baseline + 4f, width.toFloat(), baseline + 4f, linePaint)
            baseline += lineHeight
        }
        // Drawn after the rules, so the text lies over them.
        super.onDraw(canvas)
    }

    companion object {
        /**
         * Formats a note the way the editor shows it. The editor shows notes as plain text on
         * ruled lines, so there are no inline spans to add.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun formatSpans(text: SpannableStringBuilder) {
        }
    }
}
