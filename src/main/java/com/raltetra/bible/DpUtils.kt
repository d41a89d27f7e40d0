package com.raltetra.bible

import android.content.res.Resources
import androidx.core.text.HtmlCompat
import com.raltetra.bible.util.ColorUtils

private val verseNumberPattern = Regex("""^\s*(?:@.)*\s*(\d+(?:-\d+)?)""")
private val strongsPattern = Regex("<[GH]?[0-9]+>")
private val digitsPattern = Regex("[0-9]+")
/**
 * The "@<…@>" alternative is tried first, so a bracketed code is removed as one match. Without a
 * closing "@>", only "@<" matches. A bracketed code may span lines.
 */
private val markupCodes = Regex("@<.*?@>|@.", RegexOption.DOT_MATCHES_ALL)

object DpUtils {
    /** The verse number (digits or "n-m") a verse paragraph starts with, after any leading markup; "" if none. */
    fun getVerseNumber(text: String): String = verseNumberPattern.find(text)?.groupValues?.get(1) ?: ""

    /** Strong's number markers, such as "<H430>", "<G2424>" or "<430>". */
    fun getStrongsPattern(): Regex = strongsPattern

    fun strongsDigitsRegex(): Regex = digitsPattern

    /** The verse text's formatting codes, such as "@9" or "@<x0@>". */
    fun markupPattern(): Regex = markupCodes

    // repl is a replacement pattern, so "$" and "\" in it are read as group references and
    // escapes.
    fun removeMatches(s: String, r: Regex, repl: String): String = s.replace(r, repl)

    // toInt truncates the pixel value toward zero, so 10.9 gives 10.
    fun dpToPx(res: Resources, dp: Float): Int = ColorUtils.dpToPx(res, dp).toInt()

    /** "Book chapter:verse". */
    fun verseLabel(v: Verse): String = "${v.bookName} ${v.chapter}:${v.verseNum}"

    // A null prefix or suffix adds nothing. For example, prefix "[" and suffix "]" with verse 16
    // give "[16 text]".
    fun formatVerse(v: Verse, prefix: String?, suffix: String?): String =
        "${prefix ?: ""}${v.verseNum} ${v.verse}${suffix ?: ""}"

    /** The styled text of an HTML string. */
    fun toHtmlText(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
