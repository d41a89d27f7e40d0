package com.raltetra.bible

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * A smooth scroller that stops with the target view 32dp below the top of the list instead of
 * flush with it.
 */
class HighlightSmoothScroller(context: Context): LinearSmoothScroller(context){
    private val highlightOffset= DpUtils.dpToPx(App.instance.resources, 32f)
    /**
     * The snap preference is ignored. With box start 0, view start 500 and an offset of 64px, dt
     * is -436, which moves the view to 64.
     */
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
        return boxStart + highlightOffset - viewStart
    }
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
    /**
     * The scroll takes 0.03 ms per pixel, so 1000px takes 30 ms.
     */
    override fun calculateTimeForScrolling(dx: Int): Int {
        return Math.abs(dx * 0.03f).toInt()
    }
}
