package com.raltetra.bible

import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.afollestad.materialdialogs.Theme
import et.tigrinya.tigrigna.bible.R

/**
 * A skin: the accent colour bg, the reading background bgRes (a colour or drawable resource), the
 * bar, the text colour fg and the colours of the floating and box panels.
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

    val textColor: Int get() = fg
    val accentColor: Int get() = bg
    val buttonColor: Int get() = bg
    /** The background resource of lists in this skin's dialogs. */
    val itemColorRes: Int get() = bgRes
    /** How the skin's name is written in the settings sheet. */
    val font: Typeface get() = Typeface.DEFAULT
    val fontStyle: Int get() = Typeface.BOLD
    val color: Int get() = bg
    val chapterNumberColor: Int get() = bg
    val verseNumColor: Int get() = bg
    val verseNumColorHighlighted: Int get() = fg
    /** Colour of the note mark. */
    val noteId: Int get() = bg
    val footnoteColor: Int get() = bg
    /**
     * 0x40 is 64 of 255, about a quarter opacity of the accent colour.
     */
    val highlightBackgroundColor: Int get() = ColorUtils.setAlphaComponent(bg, 0x40)
    /**
     * A floatBg of 0 counts as unset and falls back to fg at 0x14, which is 20 of 255.
     */
    val panelBackgroundColor: Int get() = if (floatBg != 0) floatBg else ColorUtils.setAlphaComponent(fg, 0x14)
    /**
     * 0x33 is 51 of 255, about 20% opacity.
     */
    val panelHeaderColor: Int get() = if (boxTitleBg != 0) boxTitleBg else ColorUtils.setAlphaComponent(bg, 0x33)
    /**
     * A boxBg of 0 counts as unset; 0x0D is 13 of 255, about 5% opacity.
     */
    val noteBackgroundColor: Int get() = if (boxBg != 0) boxBg else ColorUtils.setAlphaComponent(fg, 0x0D)
    val noteTextColor: Int get() = if (boxFg != 0) boxFg else fg
    /**
     * Reads App.instance, so it works only after App.onCreate.
     */
    val dialogBackgroundColor: Int get() = ContextCompat.getColor(App.instance, colorResId)
    /** Theme of the material dialogs. */
    val dialogTheme: Theme get() = if (isLight) Theme.LIGHT else Theme.DARK
    /** Text colour of the book, chapter and recent lists. */
    val recents: Int get() = fg
}
