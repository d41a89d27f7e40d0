package com.raltetra.bible.widgets.progressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A progress ring: a track circle and an arc of the progress from the top; a running one turns. */
class CircleBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // A 3 dp stroke, e.g. 6 px at density 2.0.
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val bounds = RectF()
    private var progress = 0f
    private var running = false
    private var turn = 0f

    var progressColor = Color.GRAY
        set(value) {
            field = value
            invalidate()
        }

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 100f)
        invalidate()
    }

    fun setRunning(running: Boolean) {
        this.running = running
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by a whole stroke width, so the half of the stroke outside the oval stays inside
        // the view.
        val inset = paint.strokeWidth
        bounds.set(inset, inset, width - inset, height - inset)
        paint.color = Color.LTGRAY
        canvas.drawOval(bounds, paint)
        paint.color = progressColor
        // -90 degrees starts at the top; progress 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90f + turn, 360 * progress / 100, false, paint)
        if (running) {
            // 6 degrees every 50 ms is one turn in 3 s; once running is false the ring stops where
            // it is.
            turn = (turn + 6) % 360
            postInvalidateDelayed(50)
        }
    }
}
