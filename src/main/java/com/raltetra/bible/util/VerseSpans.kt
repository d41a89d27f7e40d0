/*
 * Builds and restyles the spanned text of one verse row. buildVerseText renders the verse, or its
 * Strong's-tagged form, through FormattedTextRenderer into a reused builder. It then prefixes the
 * verse number, appends a note marker and can indent the selected row around a chapter number
 * measured from a second TextView, before choosing title, footnote or highlight styling.
 * applyHighlightSpans serves both it and decorateVerse; it places spans by offsets built from
 * adLength, an optional leading newline and the verse-number length, so the text must already be
 * laid out that way.
 */
package com.raltetra.bible.util

import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.raltetra.bible.App
import com.raltetra.bible.DpUtils
import com.raltetra.bible.HighlightBackgroundSpan
import com.raltetra.bible.IndentSpan
import com.raltetra.bible.MediaUtils
import com.raltetra.bible.Verse
import com.raltetra.bible.VerseClickSpan
import com.raltetra.bible.model.FormattedTextRenderer

object VerseSpans {

    // =====================================================================
    //  buildVerseText
    //  Builds a fully styled SpannableStringBuilder for one verse row.
    // =====================================================================

    @JvmStatic
    fun buildVerseText(
        verseTxt: TextView,
        vers: Verse,
        highlightEnabled: Boolean,
        wholeVerseHighlight: Boolean,
        position: Int,
        strongs: Boolean,
        flowtxt: TextView,
        listener: VerseClickSpan.SpanClickListener?,
        selected: Int,
        showNumbers: Boolean,
        longClicked: Int,
        oldBuilder: SpannableStringBuilder?,
        paragraph: Boolean
    ): SpannableStringBuilder {

        // A note counts only when non-empty. String.length counts UTF-16 units, so noteLength is 2
        // for this emoji, not 1.
        val isNote = (vers.note != null && vers.note.length != 0)
        val note: String = if (isNote) "🔖" else ""
        val noteLength = note.length
        val notePresent = isNote
        var isTitle: Boolean = vers.isTitle
        // A "@^" marker within the first four characters marks a paragraph start, used only when
        // paragraph is true; e.g. index 2 indents, index 4 does not.
        val paragraphIndented = vers.verse
            .indexOf("@^", 0, ignoreCase = false) in 0..3 && paragraph
        // adLength shifts every highlight offset in applyHighlightSpans.
        val adLength = App.adHelper.length

        // Replaced by applyVerseNumberSpan's return for non-titles; its length fixes where the
        // body after the number begins.
        var highlightText = vers.verseNum
        val verseNumColor = if (wholeVerseHighlight && highlightEnabled)
            App.skin.verseNumColorHighlighted
        else
            App.skin.verseNumColor

        // ---- Build base text with verse number --------------------------
        var sb: SpannableStringBuilder
        // The caller's builder is emptied of text and spans so FormattedTextRenderer can render
        // into it afresh; an IndexOutOfBoundsException while clearing is only logged and rendering
        // goes on.
        try {
            oldBuilder?.clearSpans()
            oldBuilder?.clear()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        val ari = vers.ari

        // With Strong's numbers on, the tagged text is rendered, trimmed by ColorUtils.trimStrongs
        // when the verse asks to dismiss them; otherwise the plain verse text. All three calls
        // pass the same remaining arguments.
        sb = if (strongs) {
            if (vers.dismissStrongs) {
                FormattedTextRenderer.render(ColorUtils.trimStrongs(vers.kjvStrongs), true,
                    oldBuilder, ari, null, listener, vers, position)
            } else {
                FormattedTextRenderer.render(vers.kjvStrongs, true,
                    oldBuilder, ari, null, listener, vers, position)
            }
        } else {
            FormattedTextRenderer.render(vers.verse, true,
                oldBuilder, ari, null, listener, vers, position)
        }

        val isFootnote = vers.isFootNote
        var i: Int
        // A footnote is never styled as a title, and only non-titles get the number prefix and
        // number span.
        if (isFootnote) isTitle = false
        if (!isTitle) {
            // The number and one space go at index 0, which is why applyHighlightSpans later
            // checks for a space right after the number.
            if (showNumbers && sb != null) sb.insert(0, vers.verseNum.toString() + " ")
            highlightText = applyVerseNumberSpan(vers, sb, verseNumColor, showNumbers)
        }

        // Appended after the number is inserted, so the marker sits at the very end and its click
        // span covers exactly its characters.
        if (notePresent) {
            i = sb.length
            sb.append(note)
            sb.setSpan(
                VerseClickSpan(null, App.skin.noteId,
                    listener, position, VerseClickSpan.SpanType.TYPE_NOTE_STRONG, -1, -1),
                i,
                i + note.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        } else if (sb.length < 0) {
            return sb
        }

        // The indent is the chapter number's width measured in flowtxt's paint plus 18dp, less the
        // first-line margin of any LeadingMarginSpan already in the text so the two are not added
        // twice.
        if (position == selected && flowtxt.visibility == View.VISIBLE) {
            val spans = sb.getSpans(0, sb.length, LeadingMarginSpan::class.java)
            val rect = Rect()
            var paint: TextPaint = flowtxt.paint
            paint.getTextBounds(
                vers.chapter.toString().toString(),
                0,
                vers.chapter.toString().length,
                rect
            )
            val chapterHeight = rect.height()
            val chapterWidth = rect.width() + DpUtils.dpToPx(
                App.instance.resources,
                18.0f
            )

            var leadingOffset = chapterWidth
            if (spans.size > 0) {
                leadingOffset -= spans.get(0).getLeadingMargin(true)
            }

            paint = verseTxt.paint
            paint.getTextBounds("\u12a5", 0, 1, rect)
            val contentHeight = rect.height()
            var rowSpan: Int
            if (contentHeight > 0) {
                // rowSpan is the chapter height in units of one glyph's height in verseTxt's
                // paint, rounded half up: 100 over 30 gives 3 remainder 10, under 15, so 3; 110
                // gives remainder 20, so 4.
                rowSpan = (chapterHeight.toFloat() / contentHeight).toInt()
                if (((chapterHeight % contentHeight).toFloat()) >= contentHeight.toFloat() / 2.0f) {
                    rowSpan += 1
                }
            } else {
                rowSpan = 3 // Fallback if height is 0
            }
            sb.setSpan(
                IndentSpan(rowSpan, leadingOffset),
                0,
                sb.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        // The paragraph half of this condition is what the spacing argument at the highlight call
        // accounts for, adding 1 to every offset.
        if ((paragraphIndented && position != selected) || isTitle) {
            sb.insert(0, "\n");
        }
        // Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE. Row 0 is enlarged and bolded unless row 0
        // is selected; titles always are. Only rows that are neither this nor footnotes reach the
        // highlight branch.
        if ((position == 0 && selected != 0) || isTitle) {
            sb.setSpan(RelativeSizeSpan(1.1f), 0, sb.length, 17)
            sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, 17)
        } else if (isFootnote) {
            sb.setSpan(RelativeSizeSpan(0.75f), 0, sb.length, 17)
            sb.setSpan(
                ForegroundColorSpan(App.skin.footnoteColor), 0,
                sb.length, 17
            )
        } else if (highlightEnabled || wholeVerseHighlight) {
            // Titles never get here because the first branch takes them, so the spacing argument
            // needs only the paragraph half of the newline condition.
            applyHighlightSpans(highlightText ?: "", highlightEnabled, wholeVerseHighlight, sb, adLength, noteLength, vers, (paragraphIndented && (position != selected)))
        }
        // Centring comes last so it covers the whole text, including any newline inserted above.
        if (isTitle || isFootnote) {
            sb.setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, sb.length, 17
            )
        }

        return sb
    }

    /**
     * Reapplies only the highlight spans to an existing builder and returns that same builder. Its
     * spacing flag tests only the "@^" marker, not a paragraph setting.
     */
    @JvmStatic
    fun decorateVerse(
        vers: Verse, highlightEnabled: Boolean,
        wholeVerseHighlight: Boolean,
        position: Int, showNotes: Boolean,
        spannableStringBuilder: SpannableStringBuilder,
        selected: Int
    ): SpannableStringBuilder {
        val isNote = (vers.note != null && (vers.note.isNullOrEmpty() == false))
        val note = if (isNote) "📝  " else ""
        val spacing = vers.verse
            .indexOf("@^", 0, ignoreCase = false) in 0..3

        val noteLength = note.length
        val adLength = App.adHelper.length
        val highlightText = vers.verseNum

        applyHighlightSpans(
            highlightText ?: "",
            highlightEnabled, wholeVerseHighlight, spannableStringBuilder, adLength, noteLength, vers, spacing && (position != selected)
        )

        return spannableStringBuilder
    }

    /**
     * The number starts at formOffset (adLength, plus 1 after a leading newline) and the body
     * starts after the number and its trailing space if present. E.g. number "12", adLength 0,
     * spacing true: formOffset 1, index 3 is a space, so the number covers [1,4) and the body
     * starts at 4. An empty builder returns at once; array index errors are logged and stop the
     * styling.
     */
    @JvmStatic
    fun applyHighlightSpans(
        vn: String,
        highlightEnabled: Boolean,
        wholeVerseHighlight: Boolean,
        spannableStringBuilder: SpannableStringBuilder,
        adLength: Int,
        noteLength: Int,
        vers: Verse,
        spacing: Boolean
    ) {
        try {
            if (spannableStringBuilder.length == 0) return

            val formOffset = adLength + if (spacing) 1 else 0
            val spaceAt = (spannableStringBuilder[vn.length + formOffset] == ' ')
            val spaceOffset = if (spaceAt) 1 else 0

            // Existing highlight and background spans are removed first so repeated calls on the
            // same builder replace earlier highlights instead of stacking them.
            val targets = spannableStringBuilder.getSpans(
                0,
                spannableStringBuilder.length - 1, HighlightBackgroundSpan::class.java
            )
            var i: Int
            i = 0
            while (i < targets.size) {
                spannableStringBuilder.removeSpan(targets[i])
                ++i
            }

            val colorTargets = spannableStringBuilder.getSpans(
                0,
                spannableStringBuilder.length - 1, BackgroundColorSpan::class.java
            )

            i = 0
            while (i < colorTargets.size) {
                spannableStringBuilder.removeSpan(colorTargets[i])
                ++i
            }

            if (highlightEnabled) {
                if (wholeVerseHighlight) {
                    // Whole-verse mode colours the number and its space with the verse's
                    // highlightColor, or the first stored highlight's colour when that is 0; the
                    // body gets the skin's background at the end.
                    val color = if (vers.highlightColor != 0)
                        vers.highlightColor
                    else
                        vers.highlights[0].color

                    if (MediaUtils.supportsLollipop) {
                        spannableStringBuilder.setSpan(
                            BackgroundColorSpan(color),
                            formOffset,
                            vn.length + formOffset + spaceOffset,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        );
                    } else {
                        spannableStringBuilder.setSpan(
                            BackgroundColorSpan(color),
                            formOffset,
                            vn.length + formOffset + spaceOffset,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                } else {
                    // Partial mode gives the whole body a base span in the verse's highlightColor,
                    // then lays each stored range over it.
                    if (MediaUtils.supportsLollipop) {
                        spannableStringBuilder.setSpan(
                            HighlightBackgroundSpan(vers.highlightColor),
                            vn.length + formOffset + spaceOffset,
                            spannableStringBuilder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        spannableStringBuilder.setSpan(
                            BackgroundColorSpan(vers.highlightColor),
                            vn.length + formOffset + spaceOffset,
                            spannableStringBuilder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                    // Stored ranges are shifted by formOffset only, not by the number's length.
                    // With text length 20 and formOffset 1, range 5..25 becomes span [6,20). A bad
                    // range is logged without stopping the rest.
                    for (h in vers.highlights) {
                        if (h.end < h.start) continue  // Skip invalid highlights

                        // Ranges that run past the text are clamped to its end; the stored
                        // highlight keeps its own end.
                        var end = h.end
                        if (h.end + formOffset > spannableStringBuilder.length) {
                            end = spannableStringBuilder.length - formOffset
                        }

                        try {
                            spannableStringBuilder.setSpan(
                                HighlightBackgroundSpan(h.color),
                                h.start + formOffset,
                                end + formOffset,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        } catch (e: IndexOutOfBoundsException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Runs whether or not highlightEnabled, so whole-verse mode alone still backs the body
            // in the skin's highlightBackgroundColor.
            if (wholeVerseHighlight) {
                spannableStringBuilder.setSpan(
                    BackgroundColorSpan(
                        App.skin.highlightBackgroundColor
                    ),
                    vn.length + formOffset + spaceOffset,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Puts a VerseNumberSpan over the first verseNum.length characters, which matches the number
     * only when it was inserted at index 0, and returns the number so callers can use its length.
     */
    @JvmStatic
    fun applyVerseNumberSpan(
        vers: Verse, spannableStringBuilder: SpannableStringBuilder,
        verseNumColor: Int, bold: Boolean): String {
        val highlightText = vers.verseNum
        spannableStringBuilder.setSpan(
            VerseNumberSpan(verseNumColor, 0.75f, true), 0,
            highlightText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return highlightText
    }
}
