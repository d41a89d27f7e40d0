package com.raltetra.bible

import android.graphics.PorterDuff
import android.os.Build
import android.widget.ImageView

internal class ImageViewTintRunnable2(private val view: ImageView, private val color: Int): Runnable{
    override fun run() {
        // The color filter is set first.
        view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the tint list is cleared, so only the filter colors the image.
            view.setImageTintList(null)
        }
    }
}
