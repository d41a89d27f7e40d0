package com.raltetra.bible.model

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.raltetra.bible.App
import com.raltetra.bible.DpUtils
import com.raltetra.bible.Verse
import com.raltetra.bible.VerseClickSpan
import com.raltetra.bible.VerseClickSpan.SpanType

/**
 * Turns the markup of verse and footnote text into styled, clickable text.
 *
 * "@" and the character after it form a code, and codes are dropped ("@@" that starts a formatted
 * verse, "@^" that marks a paragraph, and any other) except "@<TAG@>label@/": a link, whose label
 * is shown with a [VerseClickSpan] chosen by TAG. Strong's numbers such as "<430>" in the plain
 * text are clickable as well. Links take the accent colour of the current skin.
 */
object FormattedTextRenderer {

    private val codePattern = Regex("@<(.*?)@>(.*?)@/|@.", RegexOption.DOT_MATCHES_ALL)

    /**
     * Appends [text], rendered, to [out] (a new builder when null) and returns the builder. Every
     * span reports [position], the list row, as its chapter. [extra] and [verse] are not read.
     *
     * Link TAGs:
     * - "xN": the cross references of verse [ari]; the label, or "※" when empty.
     * - "fN": footnote N; the label, or N as a small superscript. The span's verse is
     *   (ari shl 8) or N, the key of the bible's footnote store, and its noteId is N, the key of
     *   the verse's own footnotes.
     * - a number, in footnote text only ([verseText] false): a reference to that ari.
     *
     * Any other TAG shows its label without a span.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun render(text: String?, verseText: Boolean, out: SpannableStringBuilder?, ari: Int, extra: Any?,
               listener: VerseClickSpan.SpanClickListener?, verse: Verse?, position: Int): SpannableStringBuilder {
        val sb = out ?: SpannableStringBuilder()
        if (text == null) return sb
        var last = 0
        for (m in codePattern.findAll(text)) {
            appendPlain(sb, text.substring(last, m.range.first), listener, position)
            val tag = m.groups[1]?.value
            if (tag != null) appendLink(sb, tag, m.groupValues[2], verseText, ari, listener, position)
            last = m.range.last + 1
        }
        appendPlain(sb, text.substring(last), listener, position)
        return sb
    }

    /** Appends [number], as a superscript at 0.7 of the text size when [small]. */
    @JvmStatic
    fun appendNumber(out: SpannableStringBuilder, number: Int, small: Boolean) {
        val start = out.length
        out.append(number.toString())
        if (small) {
            out.setSpan(SuperscriptSpan(), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(RelativeSizeSpan(0.7f), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Appends [s] with each Strong's token in it clickable; the token is the span's target. */
    private fun appendPlain(out: SpannableStringBuilder, s: String, listener: VerseClickSpan.SpanClickListener?,
                            position: Int) {
        val start = out.length
        out.append(s)
        for (m in DpUtils.getStrongsPattern().findAll(s)) {
            out.setSpan(VerseClickSpan(m.value, App.skin.bg, listener, position, SpanType.TYPE_NOTE_STRONG, -1, -1),
                start + m.range.first, start + m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun appendLink(out: SpannableStringBuilder, tag: String, label: String, verseText: Boolean, ari: Int,
                           listener: VerseClickSpan.SpanClickListener?, position: Int) {
        val start = out.length
        val n = tag.drop(1).toIntOrNull()
        val link = { type: SpanType, verse: Int, noteId: Int ->
            out.setSpan(VerseClickSpan(null, App.skin.bg, listener, position, type, verse, noteId),
                start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        when {
            tag.startsWith("x") && n != null -> {
                out.append(label.ifEmpty { "※" })
                link(SpanType.TYPE_XREF, ari, n)
            }
            tag.startsWith("f") && n != null -> {
                if (label.isEmpty()) appendNumber(out, n, true) else out.append(label)
                link(SpanType.TYPE_FOOT_NOTE, (ari shl 8) or n, n)
            }
            !verseText && tag.toIntOrNull() != null -> {
                out.append(label)
                link(SpanType.TYPE_REFERENCE, tag.toInt(), -1)
            }
            else -> out.append(label)
        }
    }
}
