/*
 * Robolectric tests of FormattedTextRenderer. render turns text with @ codes into a Spanned: plain
 * codes are dropped, and tagged spans and Strong's tokens become VerseClickSpan links.
 * appendNumber adds a number, optionally raised and shrunk. The listener stores each click's five
 * arguments in clicked, which click returns after checking and clicking one link.
 */
package com.raltetra.bible.model

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import com.raltetra.bible.App
import com.raltetra.bible.VerseClickSpan
import com.raltetra.bible.VerseClickSpan.SpanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormattedTextRendererTest {
    /**
     * A fixed ari passed to every render. Footnote links expect it shifted left 8 bits with the
     * footnote number in the low byte, so footnote 3 gives 0x01020303.
     */
    private val ari = 0x010203
    private val row = 5
    private var clicked: List<Any?>? = null
    private val listener = VerseClickSpan.SpanClickListener { target, chapter, type, verse, noteId ->
        clicked = listOf(target, chapter, type, verse, noteId)
    }

    private fun render(text: String, verseText: Boolean = true) =
        FormattedTextRenderer.render(text, verseText, null, ari, null, listener, null, row)

    /** Clicks the one link that covers exactly [label] and returns what the listener got. */
    private fun click(text: Spanned, label: String): List<Any?>? {
        // indexOf takes the first match, so a label must not appear earlier in the text; in
        // "waters3, voidb." the "3" is at 6 and the "b" at 13.
        val at = text.indexOf(label)
        val spans = text.getSpans(at, at + label.length, VerseClickSpan::class.java)
        // Exactly one link must cover the label, from its start to its end.
        assertEquals(1, spans.size)
        assertEquals(at, text.getSpanStart(spans[0]))
        assertEquals(at + label.length, text.getSpanEnd(spans[0]))
        spans[0].onClick(null)
        return clicked
    }

    @Test
    fun dropsMarkupCodesAndAppendsToTheGivenBuilder() {
        val out = SpannableStringBuilder("1 ")
        val result = FormattedTextRenderer.render("@@@^In the @9beginning@7 God", true, out, ari, null, listener, null, row)
        assertSame(out, result)
        assertEquals("1 In the beginning God", result.toString())
        assertEquals(0, result.getSpans(0, result.length, Any::class.java).size)
    }

    @Test
    fun crossReferenceLinkShowsItsLabelOrAMark() {
        // The number after x reaches the listener as the last argument; an empty label is replaced
        // by ※, so x0 shows as ※.
        val text = render("light.@<x2@>a@/ And@<x0@>@/")
        assertEquals("light.a And※", text.toString())
        assertEquals(listOf(null, row, SpanType.TYPE_XREF, ari, 2), click(text, "a"))
        assertEquals(listOf(null, row, SpanType.TYPE_XREF, ari, 0), click(text, "※"))

        val paint = TextPaint()
        text.getSpans(0, text.length, VerseClickSpan::class.java)[0].updateDrawState(paint)
        assertEquals(App.skin.bg, paint.color)
    }

    @Test
    fun footnoteLinkShowsItsLabelOrASmallNumber() {
        val text = render("waters@<f3@>@/, void@<f1@>b@/.")
        assertEquals("waters3, voidb.", text.toString())
        assertEquals(listOf(null, row, SpanType.TYPE_FOOT_NOTE, (ari shl 8) or 3, 3), click(text, "3"))
        assertEquals(listOf(null, row, SpanType.TYPE_FOOT_NOTE, (ari shl 8) or 1, 1), click(text, "b"))
        // Only the unlabelled footnote number, at 6, is superscript; the label b at 13 is not.
        assertEquals(1, text.getSpans(6, 7, SuperscriptSpan::class.java).size)
        assertEquals(0, text.getSpans(13, 14, SuperscriptSpan::class.java).size)
    }

    @Test
    fun numericTagIsAReferenceInFootnoteTextOnly() {
        // In footnote text, the tag's number becomes the verse argument with -1 as note id; in
        // verse text, the same markup gives plain text and no link.
        val footnote = render("See @<66049@>Exo 1:1@/.", verseText = false)
        assertEquals("See Exo 1:1.", footnote.toString())
        assertEquals(listOf(null, row, SpanType.TYPE_REFERENCE, 66049, -1), click(footnote, "Exo 1:1"))

        val verse = render("See @<66049@>Exo 1:1@/.")
        assertEquals("See Exo 1:1.", verse.toString())
        assertEquals(0, verse.getSpans(0, verse.length, VerseClickSpan::class.java).size)
    }

    @Test
    fun strongsTokenIsALinkToItself() {
        val text = render("In the beginning <7225> God <430> created")
        // Both tokens stay in the text; a click gives the token itself as target and -1 for both
        // numbers.
        assertEquals(2, text.getSpans(0, text.length, VerseClickSpan::class.java).size)
        assertEquals(listOf("<430>", row, SpanType.TYPE_NOTE_STRONG, -1, -1), click(text, "<430>"))
    }

    @Test
    fun appendNumberIsSuperscriptAndSmallerOnlyWhenSmall() {
        val out = SpannableStringBuilder("x")
        // "12" at 1 to 3 gets superscript and 0.7 relative size; "7" at 3 gets no span of any
        // kind.
        FormattedTextRenderer.appendNumber(out, 12, true)
        FormattedTextRenderer.appendNumber(out, 7, false)
        assertEquals("x127", out.toString())
        assertEquals(1, out.getSpans(1, 3, SuperscriptSpan::class.java).size)
        val size = out.getSpans(1, 3, RelativeSizeSpan::class.java).single()
        assertEquals(0.7f, size.sizeChange, 0f)
        assertEquals(1, out.getSpanStart(size))
        assertEquals(3, out.getSpanEnd(size))
        assertTrue(out.getSpans(3, 4, Any::class.java).isEmpty())
    }
}
