/*
 * Draws a square color swatch: an outline in strokeColor as a circle or square, then a mainColor
 * fill inset by the stroke width, or a black clear icon over the whole view when mainColor is 0.
 * onMeasure and onSizeChanged set the radius and center that onDraw reads, and one shared Paint is
 * reset before each shape.
 */
package com.raltetra.bible

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import et.tigrinya.tigrigna.bible.R

class ColorCircleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var mainColor = Color.RED
    var strokeColor = Color.parseColor("#a7000000")
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 3f
    private var radius: Float = 0.toFloat()
    private var centerX: Float = 0.toFloat()
    private var centerY: Float = 0.toFloat()
    private val clipBounds = Rect()
    var clear: Drawable? = null
    private var circleShape = true

    init {
        initView()
    }

    private fun initView() {
        paint.color = mainColor
        strokeWidth = DpUtils.dpToPx(resources, 0.7f).toFloat()
        paint.strokeWidth = strokeWidth
        clear = ContextCompat.getDrawable(context, R.drawable.ic_action_clear)
        clear?.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The fill drawn next has radius - strokeWidth, so a ring of this outline stays visible
        // around it.
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        if (circleShape) {
            canvas?.drawCircle(
                centerX, centerY,
                radius, paint
            )
        } else {
            canvas?.drawRect(
                centerX - radius,
                centerY - radius,
                centerX - radius + 2 * radius,
                centerY - radius + 2 * radius, paint
            )
        }

        // Only exactly 0 (Color.TRANSPARENT) shows the icon; any other value is filled, even if it
        // is fully transparent.
        if (mainColor != 0) {
            paint.style = Paint.Style.FILL
            paint.color = mainColor

            if (circleShape) {
                canvas?.drawCircle(
                    centerX, centerY, radius - strokeWidth,
                    paint
                )
            } else {
                canvas?.drawRect(
                    centerX - radius, centerY - radius,
                    centerX - radius + 2 * radius + strokeWidth,
                    centerY - radius + 2 * radius + strokeWidth, paint
                )
            }
        } else {
            // A main color of 0 means "no color": draw the clear icon instead
            clear?.bounds = clipBounds
            // clipBounds spans the whole view, as set in onSizeChanged, so the icon fills the view
            // rather than the circle.
            clear?.draw(canvas!!)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: an EXACTLY spec of 100 px and an AT_MOST spec of 200 px, with 34dp = 68 px and
        // 4dp = 8 px, give w = 108 and h = 76, so the view is measured 76 by 76.
        val w = resolveSize(widthMeasureSpec, DpUtils.dpToPx(resources, 34f)) + DpUtils.dpToPx(resources, 4f)
        val h = resolveSize(heightMeasureSpec, DpUtils.dpToPx(resources, 34f)) + DpUtils.dpToPx(resources, 4f)
        val min = Math.min(w, h)
        setMeasuredDimension(min, min)

        // This reads width and height from the last layout, not the size just measured;
        // onSizeChanged sets radius again when the size changes.
        radius =
            (Math.min(this.width - this.paddingRight * 2, this.height - this.paddingLeft * 2) - 2 * strokeWidth) / 2.1f
        centerX = this.width / 2f
        centerY = this.height / 2f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (w != oldw || h != oldh) {
            // Dividing by 2.1 keeps the shape off the edges: a 76 px view without padding gives a
            // radius of about 36.2 around center 38. The stroke is not subtracted here, unlike in
            // onMeasure.
            radius = Math.min(this.width - this.paddingRight * 2, this.height - this.paddingLeft * 2) / 2.1f
            centerX = this.width / 2f
            centerY = this.height / 2f
        }

        clipBounds.left = 0
        clipBounds.top = 0
        clipBounds.right = w
        clipBounds.bottom = h
    }

    fun setCircle(circle: Boolean) {
        // Does not call invalidate, so the new shape appears at the next redraw.
        circleShape = circle
    }

    fun setColor(color: Int) {
        mainColor = color
        invalidate()
    }

    fun setStrokColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
        invalidate()
    }

    /**
     * Takes the spec size for EXACTLY, caps the suggestion at it for AT_MOST, and uses the
     * suggestion for UNSPECIFIED. Its JVM name differs from View's static resolveSize.
     */
    @JvmName("resolveSpecSize")
    fun resolveSize(measureSpec: Int, suggestedWith: Int): Int {
        val mode = MeasureSpec.getMode(measureSpec)
        val measureSize = MeasureSpec.getSize(measureSpec)
        return when (mode) {
            MeasureSpec.UNSPECIFIED -> suggestedWith
            MeasureSpec.AT_MOST -> Math.min(measureSize, suggestedWith)
            MeasureSpec.EXACTLY -> measureSize
            else -> suggestedWith
        }
    }

}
