package com.raltetra.bible

import android.graphics.PorterDuff
import android.os.Build
import android.widget.ImageButton

internal class ImageButtonTintRunnable2(private val button: ImageButton, private val color: Int): Runnable{
    override fun run() {
        // The color filter is set first.
        button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the tint list is cleared, so only the filter colors the button.
            button.setImageTintList(null)
        }
    }
}
