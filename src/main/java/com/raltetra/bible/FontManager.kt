package com.raltetra.bible

import android.content.Context
import android.graphics.Typeface
import com.raltetra.bible.util.FontStyleView

/**
 * The fonts of the picture creator, by name: the system's "Default" and "Default Bold", then each
 * font file in assets/fonts. Typefaces are loaded when first drawn.
 */
class FontManager(private val context: Context) {

    val defaultFontName = "Default"

    val fontMap = LinkedHashMap<String, FontStyleView.FontItem>()

    init {
        // LinkedHashMap keeps this order: "Default Bold", then "Default", then the asset files
        // sorted by name. A missing folder adds no files.
        val names = listOf("Default Bold", defaultFontName) + (context.assets.list(FONTS_DIR) ?: emptyArray()).sorted()
        for (name in names) {
            fontMap[name] = FontStyleView.FontItem().apply { fontName = name }
        }
    }

    fun getFont(name: String): FontStyleView.FontItem? = fontMap[name]

    /**
     * A name with no file in the folder throws rather than returning null. Each call builds a new
     * Typeface.
     */
    fun loadTypeface(name: String): Typeface? = when (name) {
        defaultFontName -> Typeface.DEFAULT
        "Default Bold" -> Typeface.DEFAULT_BOLD
        else -> Typeface.createFromAsset(context.assets, "$FONTS_DIR/$name")
    }

    companion object {
        const val FONTS_DIR = "fonts"
    }
}
