package com.raltetra.bible

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import et.tigrinya.tigrigna.bible.R

/**
 * A skin: the reading background (a colour or drawable resource), the bar, the text and accent
 * colours and the colours of the floating and box panels.
 */
data class BookItem(
    val name: String,
    val bg: Int = 0,
    val bgSrc: BackgroundSource = BackgroundSource.COLOR,
    val bgRes: Int = 0,
    val bar1: Int = 0,
    val cursorCol: String = "#000000",
    val fg: Int = Color.BLACK,
    val boxFg: Int = 0,
    val floatBg: Int = 0,
    val floatFg: Int = 0,
    val boxBg: Int = 0,
    val boxTitle: String? = null,
    val boxTitleFg: Int = 0,
    val boxTitleBg: Int = 0,
    val animate: Boolean = true
) {
    /** Dark text on a light background. */
    val isLight: Boolean get() = ColorUtils.calculateLuminance(fg) < 0.5

    /** The background as a colour resource; drawable backgrounds fall back to amber. */
    val colorResId: Int get() = if (bgSrc == BackgroundSource.RESOURCE) R.color.md_amber_50 else bgRes
}
