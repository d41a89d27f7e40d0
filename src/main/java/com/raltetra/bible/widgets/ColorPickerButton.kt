package com.raltetra.bible.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.graphics.ColorUtils

/**
 * A colour swatch button with its title written over the colour, in black or white, whichever
 * reads better on it.
 */
class ColorPickerButton(context: Context) : AppCompatImageButton(context) {
    private var title: CharSequence = ""
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Scaled density makes the title follow the user's font size: 11 sp at 2.0 is 22 px.
        textSize = 11 * context.resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }

    fun setTitle(title: CharSequence) {
        this.title = title
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A drawable that is not a plain colour counts as black, so its title is white.
        val color = (drawable as? ColorDrawable)?.color ?: Color.BLACK
        // Above 0.5 luminance the colour is light enough for black text.
        titlePaint.color = if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
        // Ascent is negative, so this moves the baseline down by half the text's height to centre
        // it.
        val y = height / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2
        canvas.drawText(title, 0, title.length, width / 2f, y, titlePaint)
    }
}
