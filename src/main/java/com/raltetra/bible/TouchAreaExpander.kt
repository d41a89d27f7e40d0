package com.raltetra.bible

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

/**
 * Enlarges the target's touch area by margin pixels on every side, through a TouchDelegate set on
 * the parent. Run it after layout, because the hit rect comes from the target's current bounds. It
 * replaces any delegate the parent already had.
 */
internal class TouchAreaExpander(private val target: View, private val margin: Int, private val parent: View): Runnable{
    override fun run() {
        val hit = Rect()
        target.getHitRect(hit)
        hit.top -= margin
        hit.bottom += margin
        hit.left -= margin
        hit.right += margin

        parent.touchDelegate = TouchDelegate(hit, target)
    }
}
