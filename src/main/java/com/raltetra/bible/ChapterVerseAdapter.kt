/*
 * Feeds a RecyclerView with the verses of one chapter and turns each Verse into styled, clickable
 * text. Verse spans are cached per position in spanCache: bind reuses a cached builder or builds
 * one through VerseSpans. Selection, highlight and style changes either redecorate that builder in
 * place or empty it so the next bind rebuilds it. Each row also has one bottom panel for Strong's
 * text, a footnote or cross references, driven by Verse flags that the span click callbacks flip
 * before calling notifyItemChanged. setVerses loads a chapter and resets selection, expanded notes
 * and the load stamp that marks rows already bound.
 */
package com.raltetra.bible

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.model.FormattedTextRenderer
import com.raltetra.bible.util.ColorUtils
import com.raltetra.bible.util.ScaledBaselineSpan
import com.raltetra.bible.util.VerseSpans
import com.raltetra.bible.widgets.LinedEditText
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import yuku.alkitab.util.Ari
import yuku.alkitab.util.IntArrayList
import java.text.Bidi
import java.util.ArrayList
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.Locale

/**
 * Selection, expanded notes and cached spans are keyed by adapter position, not by verse, so each
 * list swap through setVerses has to reset them along with the verse list.
 */
class ChapterVerseAdapter(
    con: Context,
    list: ArrayList<Verse>?
) : RecyclerView.Adapter<ChapterVerseAdapter.VerseViewHolder>() {
    val context: Context = con

    /**
     * While this is null, itemCount is 0 and getVerse returns null for every position, so binding
     * and click handling do nothing.
     */
    var verses: ArrayList<Verse>? = list
        private set

    /**
     * Placed in the cross-reference panel while the verse's xrefdata is still empty, before the
     * background query in toggleXref finishes.
     */
    val loadingText: String = "… loading …"

    /**
     * Dialog for showing popup text views
     */
    var dialog: MaterialDialog? = null

    /**
     * Assigned only by setVerses. toggleXref does nothing while it is null, and buildXrefText
     * dereferences it with !!, so cross references need a Bible to have been passed in.
     */
    private var bible: Bible? = null

    /**
     * Handles clicks on verse labels inside the cross-reference popup. It dismisses the popup and
     * opens the target, reading the fourth callback argument as an ari and splitting it into book,
     * chapter and verse.
     */
    private val dialogListener: VerseClickSpan.SpanClickListener =
        VerseClickSpan.SpanClickListener { _, _, _, verseAri, _ ->
            dialog?.dismiss()
            App.instance.navigation.openVerse(
                BookNames.bookName(Ari.toBook(verseAri), bible),
                BookNames.bookLabel(Ari.toBook(verseAri), bible),
                Ari.toChapter(verseAri),
                Ari.toVerse(verseAri)
            )
        }
    /**
     * Passed to every verse and Strong's span build in bind, and used there with !!, so it must
     * never be set to null. It forwards all arguments to onLinkAction.
     */
    private var xrefListener: VerseClickSpan.SpanClickListener? =
        VerseClickSpan.SpanClickListener { tag, position, spanType, targetLid, verseAri ->
            onLinkAction(tag, position, spanType, targetLid, verseAri)
        }
    /**
     * Used for links inside rendered footnotes. The cast means the adapter's context must be a
     * MainActivity, or a click throws ClassCastException.
     */
    private var mainListener: VerseClickSpan.SpanClickListener =
        VerseClickSpan.SpanClickListener { _, _, _, verseAri, _ ->
            (context as MainActivity).goToVerse(verseAri)
        }

    /**
     * Maps row position to the builder shown in that row's verseText. An empty builder counts as
     * stale, and bind rebuilds it. A builder that still has text is reused and decorated in place.
     */
    private val spanCache: HashMap<Int, SpannableStringBuilder> = HashMap()
    val constraintSet = ConstraintSet()
    /**
     * Positions of selected rows. Entries are only ever put as true or deleted, so every key
     * present is selected, and keys iterate in ascending position order.
     */
    private val selected: SparseBooleanArray = SparseBooleanArray()
    /**
     * Positions whose note row is expanded to full height. A missing key means the note is clipped
     * to one line.
     */
    private val expandedNotes = SparseBooleanArray()

    var sectionTitle: String? = null
        private set

    /**
     * Run by notifyChangeListeners after selection or highlight changes, so callers can update
     * counts or menus.
     */
    private val changeListeners: MutableList<() -> Unit> = mutableListOf()

    fun addChangeListener(v: () -> Unit) {
        changeListeners.add(v)
    }

    private val verseListeners = mutableListOf<(Verse) -> Unit>()

    fun addVerseListener(v: (Verse) -> Unit) {
        verseListeners.add(v)
    }

    private var typeface: Typeface = Typeface.SERIF

    private var textSize: Float = 0f
    private var lineSpacing: Float = 1.0f

    /**
     * Style generation. bind restyles a row when the tag stored on it under styleTagKey differs
     * from this value. updateStyle increments it for each property that changes.
     */
    private var revision = 0
    private var chapterNum = 0
    /**
     * Position of the verse numbered "1", where the large chapter number is drawn. setVerses
     * resets it to 1 before searching, so it stays 1 when no verse "1" exists.
     */
    private var firstVerseIndex = 1
    private var showNumbers: Boolean = true

    /**
     * Verse numbers go into the main verse text only when this is above -1. It starts at -1 and
     * toggleDirection flips it between -1 and 1.
     */
    private var direction: Int = -1

    // view tag key compared against the current style revision
    private val styleTagKey = 264897

    /**
     * Load stamp. bind tags each verseText with loadTime + position, so a tag left from an earlier
     * chapter never matches after setVerses takes a new stamp.
     */
    private var loadTime: Long = System.currentTimeMillis()

    var fontSize: Float = 18f

    private var linkCallback: ((String) -> Unit)? = null

    private var showBoth: Boolean = false
    /**
     * Position to flash once on its next bind. It is -1 when no flash is pending.
     */
    private var flashPosition: Int = -1

    /**
     * Takes the first index whose verseNum is exactly "1". For example, a list of a heading row
     * followed by verses "1", "2" gives 1. Without a match, the previous value is kept.
     */
    private fun firstVerseIndexSearch() {
        if (itemCount == 0)
            return
        for (i in verses?.indices ?: return) {
            if (verses?.get(i)?.verseNum.equals("1")) {
                firstVerseIndex = i
                return
            }
        }
    }

    fun setLinkCallback(v: ((String) -> Unit)) {
        linkCallback = v
    }

    val selectedCount: Int
        get() = selected.size()

    /**
     * Flipping the number mode changes every verse's text, so all cached builders are emptied
     * before the full rebind to force a rebuild.
     */
    fun toggleDirection() {
        direction = if (direction >= 0) -1 else 1
        preallocateSpans()
        notifyDataSetChanged()
    }

    /**
     * Looks up the text stored under the verse's current footNoteIndex in its footnote map.
     * SparseArray.get returns null for an absent key, so an index of -1 normally yields no
     * footnote.
     */
    private fun getShownFootnote(verse: Verse): String? {
        if (isNullOrEmpty(verse.footnoteSparce))
            return null else
            return verse.footnoteSparce!![verse.footNoteIndex]
    }

    fun getExpandedNotes(): SparseBooleanArray {
        return expandedNotes
    }

    /**
     * SparseBooleanArray keys are kept sorted, so keyAt(0) is the lowest selected position, that
     * is, the topmost selected verse.
     */
    fun getFirstSelectedVerse(): Verse? {
        if (selectedCount == 0)
            return null
        return getVerse(selected.keyAt(0))
    }

    fun getVerse(position: Int): Verse? {
        val sample = verses ?: return null
        if (position < 0 || position >= sample.size)
            return null
        return sample[position]
    }

    /**
     * Applies one color to every selected verse, then empties the selection and tells change
     * listeners once, after all rows are updated.
     */
    fun applyHighlightToSelection(color: Int) {
        val size = selected.size()
        for (index in 0 until size) {
            // setVerseHighlight triggers notifyItemChanged. If anything reached from that changed
            // the selection, the size no longer matches and iteration stops rather than reading
            // shifted keys.
            if (size != selected.size()) throw ConcurrentModificationException()
            val key = selected.keyAt(index)
            if (selected.valueAt(index)) {
                setVerseHighlight(key, color)
            }
        }
        selected.clear()
        notifyChangeListeners()
    }

    public override fun onViewRecycled(holder: VerseViewHolder) {
        (holder.getVerseText() as VerseTextView).clearHits()
        holder.itemView.clearAnimation()
        super.onViewRecycled(holder)
    }

    /**
     * Stores the color on the verse and persists the verse via updateOrInsert on the highlights
     * table. A color of 0 also clears the verse's partial highlight list. The cached builder is
     * redecorated unselected, so the row loses its selection look while keeping the new highlight.
     */
    fun setVerseHighlight(verseIndex: Int, colorIndex: Int) {
        val verse = getVerse(verseIndex)
        if (verse != null) {
            verse.highlightColor = colorIndex
            if (verse.highlightColor == 0) verse.highlights.clear()
            App.instance.database.use {
                updateOrInsert("highlights", null, verse)
            }
            spanCache[verseIndex]?.apply {
                val hasHighlights = (verse.highlightColor != 0) || verse.highlights.isNotEmpty()

                VerseSpans.decorateVerse(
                    verse,
                    hasHighlights,
                    false,
                    verseIndex,
                    showBoth,
                    this,
                    firstVerseIndex
                )
            }
            notifyItemChanged(verseIndex)
        }
    }

    /**
     * Replaces the cached builder for each position from 0 up to size with an empty one. The next
     * bind of those rows treats them as blank and rebuilds their spans.
     */
    fun preallocateSpans(size: Int = itemCount) {
        synchronized(spanCache) {
            for (index in 0 until size) {
                try {
                    spanCache[index] = SpannableStringBuilder()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    fun getLineSpacing(): Float {
        return lineSpacing
    }

    inner class VerseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs after the panel text is laid out. If the laid-out text is taller than the view, the
         * text is clipped, so the read-more button is shown. For example, a view height of 200
         * with a layout height of 350 shows it.
         */
        private val postRunnable: () -> Unit = {
            if (strongsText.height >= 0 && strongsText.height < (strongsText.layout?.height ?: 0)) {
                readMoreButton.visibility = View.VISIBLE
            } else {
                readMoreButton.visibility = View.GONE
            }
        }

        private val verseText: AppCompatTextView = itemView.findViewById(R.id.verseText)
        private val noteText: AppCompatTextView = itemView.findViewById(R.id.note_tv)
        private val readMoreButton: AppCompatButton = itemView.findViewById(R.id.readmore_btn)

        private val strongsToggle: Button = itemView.findViewById(R.id.toggle_strongs)

        val strongsText: AppCompatTextView = itemView.findViewById(R.id.strongsText)
        private val strongsTitle: AppCompatTextView = itemView.findViewById(R.id.strongs_title)

        private val closeStrongs: Button = itemView.findViewById(R.id.close_strongs)
        private val strongsGroup: Group = itemView.findViewById(R.id.strongs_group)

        private val spannableFactory: TextSpannableFactory = TextSpannableFactory()
        private val flowText: TextView = itemView.findViewById(R.id.flow_text)

        /**
         * Every clickable part of the row, including the optional note buttons, routes to
         * onItemClick, which decides by view id. The shared factory keeps setText from copying
         * spannables.
         */
        init {
            itemView.setOnClickListener { v -> onItemClick(v) }
            noteText.setOnClickListener { v -> onItemClick(v) }
            val deleteNoteButton: View? = itemView.findViewById(R.id.delete_note_btn)
            val editNoteButton: View? = itemView.findViewById(R.id.edit_note_btn)
            verseText.setSpannableFactory(spannableFactory)
            noteText.setSpannableFactory(spannableFactory)
            verseText.paintFlags = verseText.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            deleteNoteButton?.setOnClickListener { v -> onItemClick(v) }
            editNoteButton?.setOnClickListener { v -> onItemClick(v) }
            closeStrongs.setOnClickListener { v -> onItemClick(v) }
            strongsToggle.setOnClickListener { v -> onItemClick(v) }
            readMoreButton.setOnClickListener { v -> onItemClick(v) }
            verseText.typeface = App.instance.getTypeface(sectionTitle)
            verseText.setTextColor(App.skin.textColor)
            revision = 775564
            flowText.typeface = typeface
            flowText.setTextColor(App.skin.textColor)
            flowText.paintFlags = flowText.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
        }

        /**
         * Renders one row in four steps: the chapter number on the first verse, the verse spans
         * from cache or freshly built, at most one bottom panel, and the personal note.
         */
        fun bind(item: Verse) {
            // Only the row holding verse "1" shows the chapter number. Every other row hides
            // flowText, because recycled holders may still have it visible.
            if (bindingPosition() == firstVerseIndex) {
                flowText.visibility = View.VISIBLE

                // The chapter number is enlarged with ScaledBaselineSpan at factor 1.85 and
                // measured at once, so its size is known before the constraints below are applied.
                val spanString = SpannableStringBuilder(item.chapter.toString())
                spanString.setSpan(
                    ScaledBaselineSpan(1.85f), 0, spanString.length, 0
                )
                flowText.text = (spanString)
                flowText.measure(0, 0)
                flowText.setTextColor(App.skin.chapterNumberColor)

            } else {
                flowText.visibility = View.GONE
            }
            val root = itemView
            root.setBackgroundResource(0)
            // Style work such as colors, sizes, padding and typeface is skipped when this row was
            // already styled for the current revision.
            if (root.getTag(styleTagKey) != revision) {
                bindStyle()
            }

            val copy: SpannableStringBuilder
            // There are three cases. With no or an empty cached builder, spans are built, shown
            // and cached. If the view's tag equals loadTime + position, for example 1000 + 4 =
            // 1004, it already shows this exact builder, and since the factory shares the object,
            // only a relayout is needed. Otherwise the cached builder is attached and the tag
            // updated.
            val cachedBuilder = spanCache[bindingPosition()]
            if (cachedBuilder == null || cachedBuilder.isBlank()) {
                copy = buildVerseSpans(
                    item,
                    verseText,
                    bindingPosition(),
                    showNumbers,
                    flowText,
                    xrefListener!!,
                    firstVerseIndex,
                    showBoth,
                    chapterNum
                )
                verseText.setText(copy, TextView.BufferType.SPANNABLE)
                verseText.setTag(R.id.id_current_adapter_pos, loadTime + bindingPosition())
                spanCache[bindingPosition()] = copy
            } else if (verseText.getTag(R.id.id_current_adapter_pos) == loadTime + bindingPosition()) {
                verseText.requestLayout()
            } else {
                // cached already, set it
                verseText.setText(spanCache[bindingPosition()], TextView.BufferType.SPANNABLE)
                verseText.setTag(R.id.id_current_adapter_pos, loadTime + bindingPosition())
            }
            if (flowText.visibility == View.VISIBLE) {
                // The chapter number is pinned to the side where the verse text begins. When the
                // text's base direction from Bidi matches the layout direction it anchors to
                // START, and otherwise to END. For example, right-to-left text in a left-to-right
                // layout anchors END, the right edge.
                val isRTL = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ViewCompat.getLayoutDirection(root) == ViewCompat.LAYOUT_DIRECTION_RTL)

                val text = item.verse

                val bidi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                constraintSet.clone(root as ConstraintLayout)
                if (!bidi.baseIsLeftToRight()) {
                    if (isRTL) {
                        constraintSet.clear(R.id.flow_text, ConstraintSet.END)
                        constraintSet.connect(R.id.flow_text, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
                    } else {
                        constraintSet.clear(R.id.flow_text, ConstraintSet.START)
                        constraintSet.connect(R.id.flow_text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
                    }
                } else {
                    if (isRTL) {
                        constraintSet.clear(R.id.flow_text, ConstraintSet.START)
                        constraintSet.connect(R.id.flow_text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
                    } else {
                        constraintSet.clear(R.id.flow_text, ConstraintSet.END)
                        constraintSet.connect(R.id.flow_text, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
                    }
                }
                constraintSet.applyTo(root)

            }
            val shownFootnote = getShownFootnote(item)
            // A pending read-more check from a previous binding of this holder is cancelled first.
            // The panel then shows exactly one of: Strong's text (only if the Bible has Strong's
            // data and the verse has some), else the chosen footnote, else cross references, else
            // nothing.
            strongsText.removeCallbacks(postRunnable)

            //
            // Either do strongs, footnotes or xrefs
            //
            if (bible != null && bible!!.hasStrongs() && item.kjvStrongs.isNotEmpty()) {
                // strongs
                val verseText = buildVerseSpans(
                    item,
                    strongsText,
                    bindingPosition(),
                    showNumbers,
                    flowText,
                    xrefListener!!,
                    -1,
                    showBoth,
                    chapterNum,
                    true
                )
                if (verseText != null) {
                    strongsTitle.setText(
                        App.instance.getString(R.string.kjv_and_strongs)
                    )
                    strongsText.setText(verseText)
                    strongsGroup.visibility = View.VISIBLE
                    strongsToggle.visibility = View.VISIBLE
                }
            } else if (shownFootnote != null) {
                // The footnote panel shows its number, two spaces, then the rendered note. Links
                // in the note go to mainListener, and the toggle button is hidden because only
                // Strong's text uses it.
                val footnoteText = SpannableStringBuilder()

                FormattedTextRenderer.appendNumber(footnoteText, item.footNoteIndex, true)
                footnoteText.append("  ")
                FormattedTextRenderer.render(shownFootnote, false, footnoteText, 0, null, mainListener, null, bindingPosition())
                strongsTitle.setText(
                    App.instance.getString(R.string.foot_note)
                )
                strongsText.setText(
                    footnoteText
                )
                strongsGroup.visibility = View.VISIBLE
                strongsToggle.visibility = View.GONE
                // Waits 600 ms so the text has been laid out before postRunnable compares heights
                // to decide on the read-more button.
                strongsText.postDelayed(postRunnable, 600)
            } else if (item.showxref) {
                // The title is built from the cross_reference format with the verse label. The
                // body shows loadingText until toggleXref's query fills xrefdata.
                strongsTitle.setText(
                    String.format(
                        Locale.US,
                        App.instance.getString(R.string.cross_reference),
                        DpUtils.verseLabel(item)
                    )
                )
                strongsText.setText(
                    if (item.xrefdata.isNullOrEmpty()) {
                        loadingText
                    } else {
                        item.xrefdata
                    }
                )
                strongsGroup.visibility = View.VISIBLE
                strongsToggle.visibility = View.GONE
                strongsText.postDelayed(postRunnable, 600)
            } else {
                readMoreButton.visibility = View.GONE
                strongsGroup.visibility = View.GONE
                strongsToggle.visibility = View.GONE
            }

            // Notes are hidden until the App reports it is initialized. Blank notes are hidden
            // too, and collapsed notes show one line.
            if (!App.isInitialized) {
                noteText.visibility = View.GONE
            } else {
                val note: String? = item.note
                if (note.isNullOrBlank()) {
                    noteText.visibility = View.GONE
                } else {
                    // If we haven't expanded this position, set the maxLines to 1
                    if (!expandedNotes.get(bindingPosition())) {
                        noteText.maxLines = 1
                    } else {
                        noteText.maxLines = Int.MAX_VALUE
                    }
                    // The note is prefixed with the separator, and only the separator gets the
                    // panel background color, applied with full alpha.
                    val noteTextBuilder =
                        SpannableStringBuilder(separator + " " + item.note)
                    noteTextBuilder.setSpan(
                        BackgroundColorSpan(
                            ColorUtils.withAlpha(
                                App.skin.panelBackgroundColor, 1.0f
                            )
                        ), 0, separator.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    LinedEditText.formatSpans(
                        noteTextBuilder
                    )
                    noteText.text = noteTextBuilder
                    noteText.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Applies the current font size, typeface, line spacing and skin colors to every text view
         * in the row.
         */
        private fun bindStyle() {
            // The chapter number is 2.8 times the verse size, capped at 70. For example, size 18
            // gives 50.4, and size 30 would give 84 and is capped to 70.
            var chapterTextSize = fontSize * 2.8f
            if (chapterTextSize > 70f) chapterTextSize = 70f
            flowText.textSize = chapterTextSize
            flowText.measure(0, 0)
            strongsText.setBackgroundColor(App.skin.panelBackgroundColor)
            strongsTitle.setBackgroundColor(App.skin.panelHeaderColor)
            closeStrongs.setBackgroundColor(App.skin.panelHeaderColor)
            strongsToggle.setBackgroundColor(App.skin.panelHeaderColor)
            noteText.setBackgroundColor(App.skin.noteBackgroundColor)
            if (verseText.typeface != typeface) {
                verseText.typeface = typeface
                flowText.typeface = typeface
                strongsTitle.typeface = typeface
                strongsText.typeface = typeface
                noteText.typeface = typeface
            }
            verseText.setLineSpacing(0f, getLineSpacing())
            verseText.setTextColor(App.skin.textColor)
            verseText.textSize = fontSize
            // Extra top padding grows with line spacing. lineDiff is half the pixel text size
            // times the spacing above 1. For example, 40 px at spacing 1.5 gives 40 / 2 × 0.5 =
            // 10.
            val topPaddingWithFlow: Float =
                if (bindingPosition() != 0) textSize else 70f
            val lineDiff = (verseText.textSize / 2 * (getLineSpacing() - 1)).toInt()
            itemView.setPadding(
                itemView.paddingLeft,
                DpUtils.dpToPx(context.resources, topPaddingWithFlow + lineDiff),
                itemView.paddingRight,
                itemView.paddingBottom
            )
            // The panel and note text scale from the verse size. For example, at 18 the panel is
            // 14.4 and the note 13.5.
            strongsText.textSize = fontSize * 0.8f
            strongsText.setOnClickListener { v -> onItemClick(v) }
            noteText.textSize = fontSize * 0.75f
            strongsTitle.setTextColor(App.skin.textColor)
            strongsText.setTextColor(App.skin.textColor)
            closeStrongs.setTextColor(App.skin.textColor)
            strongsToggle.setTextColor(App.skin.textColor)
            noteText.setTextColor(App.skin.noteTextColor)
            itemView.setTag(R.id.id_attr_change_tag, revision)
        }

        /**
         * Dispatches by view id. The panel close, panel toggle, note and read-more views have
         * their own actions, and any other view toggles the row's selection.
         */
        private fun onItemClick(v: View) {
            // While the user has a text selection in the verse, clicks are ignored, so selecting
            // words does not also select the row.
            if (verseText.selectionStart > -1 || verseText.selectionEnd > 0) {
                return
            }
            val verse = getVerse(bindingPosition())
            // Rows with empty text, and special rows, ignore clicks, but the panel close button
            // still works on special rows so an open panel can always be dismissed.
            if (TextUtils.isEmpty(verse?.verse) || (isSpecialVerse(getVerse(bindingPosition())) && v.id != R.id.close_strongs)) {
                return
            }

            // Closing clears all three panel sources on the verse, so bind falls through to hiding
            // the panel.
            if (v.id == R.id.close_strongs) {
                val clickedVerse = getVerse(bindingPosition())
                if (clickedVerse != null) {
                    clickedVerse.kjvStrongs = ""
                    clickedVerse.footNoteIndex = -1
                    clickedVerse.dismissStrongs = false
                    clickedVerse.showxref = false
                    notifyItemChanged(bindingPosition())
                }
                return
            }
            if (v.id == R.id.toggle_strongs) {
                val clickedVerse = getVerse(bindingPosition())
                if (clickedVerse != null) {
                    clickedVerse.dismissStrongs = !clickedVerse.dismissStrongs
                    notifyItemChanged(bindingPosition())
                    return
                }
            } else if (v.id == R.id.note_tv) {
                // Toggles this position's expanded flag, then rebinds, and bind sets maxLines from
                // the flag.
                val show = expandedNotes.get(bindingPosition())
                if (show) {
                    expandedNotes.delete(bindingPosition())
                } else {
                    expandedNotes.put(bindingPosition(), true)
                }
                if (show) {
                    noteText.maxLines = Int.MAX_VALUE
                }
                notifyItemChanged(bindingPosition())
                return
            } else if (v.id == R.id.readmore_btn) {
                // Opens the full popup for text that postRunnable found clipped in the panel.
                val readMoreVerse = getVerse(bindingPosition())
                if (readMoreVerse != null) {
                    xrefPopupFor(readMoreVerse)
                }
                return
            }
            // Any remaining view, such as the row itself or the panel text, toggles selection and
            // notifies change listeners.
            toggleSelection(bindingPosition(), true)
        }

        fun getReadMoreButton(): AppCompatButton {
            return readMoreButton
        }

        fun getVerseText(): AppCompatTextView {
            return verseText
        }

        /**
         * adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed or
         * rebound. getVerse returns null for it, so clicks in that window do nothing.
         */
        private fun bindingPosition(): Int {
            return adapterPosition
        }

        /**
         * A verse is special when its text starts with the fixed marker string or its verseNum is
         * blank. Such rows cannot be selected.
         */
        private fun isSpecialVerse(verse: Verse?): Boolean {
            return verse != null && (
                    verse.verse.indexOf("\uD83D\uDCD6") == 0 ||
                            verse.verseNum.isBlank()
                    )
        }
    }

    /**
     * Shows cross references or the current footnote in a dialog, in that priority. The early
     * return skips verses with neither, treating footNoteIndex below 1 as no footnote.
     */
    private fun xrefPopupFor(verse: Verse) {
        if (!verse.showxref && verse.footNoteIndex < 1) {
            return
        }
        val root = LayoutInflater.from(context).inflate(
            R.layout.xref_verse_view, null
        )
        val textView = root.findViewById<TextView>(R.id.text_view)
        textView.setTextColor(App.skin.textColor)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.typeface = App.instance.getTypeface(App.instance.currentFontName)
        val builder = MaterialDialog.Builder(context)
        builder.backgroundColor(App.skin.dialogBackgroundColor)
        builder.customView(root, false)
        builder.contentColor(App.skin.textColor)
        // Clearing the field on dismiss makes later dialog?.dismiss() calls in dialogListener do
        // nothing.
        builder.dismissListener(DialogInterface.OnDismissListener {
            dialog = null
        })

        this.dialog = builder.build()
        if (verse.showxref) {
            val xrefs = SpannableStringBuilder()
            val template = App.instance.getString(R.string.cross_reference)
            val title = String.format(template, DpUtils.verseLabel(verse))
            xrefs.append(title)
            xrefs.append("\n※-------------------------------------※\n")
            xrefs.append(verse.xrefdata ?: "ERROR")
            textView.text = xrefs
        } else if (verse.footNoteIndex > 0) {
            textView.text = verse.footnoteSparce?.get(verse.footNoteIndex) ?: "ERROR"
        }
        dialog!!.show()
    }

    private fun onLinkAction(
        tag: String?,
        position: Int,
        spanType: VerseClickSpan.SpanType,
        targetLid: Int,
        verseAri: Int
    ) {
        // TYPE_NOTE_STRONG without a tag opens the note editor for the verse at position, handed
        // over through App.instance.currentVerse. With a tag, it goes to linkCallback if one is
        // set. Footnote and cross-reference spans toggle their panels, and other types are
        // ignored.
        when (spanType) {
            VerseClickSpan.SpanType.TYPE_NOTE_STRONG -> {
                if (tag == null) {
                    if (position < 0) return
                    getVerse(position)?.run {
                        App.instance.currentVerse = this
                        val intent = Intent(App.instance, NoteActivity::class.java)
                        context.startActivity(intent)
                    }
                } else {
                    linkCallback?.let {
                        it(tag)
                    }
                }
            }
            VerseClickSpan.SpanType.TYPE_FOOT_NOTE -> {
                toggleFootnote(targetLid, position, verseAri, bible)
            }
            VerseClickSpan.SpanType.TYPE_XREF -> {
                toggleXref(bible, targetLid, position)
            }
            else -> {
            }
        }
    }

    /**
     * Works as a toggle. A second tap on the same verse hides the panel. Showing it clears
     * footnote and Strong's content, since the row holds one panel, and rebinds at once so
     * loadingText appears while data loads.
     */
    private fun toggleXref(bible: Bible?, verseAri: Int, position: Int) {
        if (bible != null) {
            val verse = getVerse(position)
            if (verse != null) {
                val isShowXrefOn = verse.showxref
                if (isShowXrefOn) {
                    verse.showxref = false
                    notifyItemChanged(position)
                    return
                }
                verse.footNoteIndex = -1
                verse.kjvStrongs = ""
                verse.showxref = true
                notifyItemChanged(position)
                if (verse.xrefdata.isNullOrEmpty()) {
                    // load the cross references in the background, then refresh the row
                    doAsync {
                        // The query runs off the main thread, and the cursor is closed even if
                        // building the text throws. Without a cursor, xrefdata stays empty.
                        App.instance.strongsDB.use {
                            val cursor = getXrefForAri(verse.ari)
                            if (cursor != null) {
                                try {
                                    verse.xrefdata = buildXrefText(cursor, verse)
                                } finally {
                                    cursor.close()
                                }
                            }
                        }
                        // Back on the main thread, a verse whose query produced no text has its
                        // panel closed again, so the loading text does not stay on screen.
                        uiThread {
                            verse.showxref = !verse.xrefdata.isNullOrEmpty()
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

    /**
     * Tapping the footnote marker already shown hides it. Otherwise the footnote is stored in the
     * verse's map under verseAri and becomes the shown one. Database-based Bibles fetch the
     * content from bookStore by reference index, and others parse the verse's footnote string.
     */
    private fun toggleFootnote(footnoteReferenceIndex: Int, position: Int, verseAri: Int, bible: Bible?) {
        if (bible?.isDatabaseBased == true) {
            val footNote = bible.bookStore?.get(footnoteReferenceIndex) ?: return
            val verse = getVerse(position) ?: return

            // already showing this footnote, hide it
            if (verse.footNoteIndex == verseAri) {
                verse.footNoteIndex = -1
                notifyItemChanged(position)
                return
            }
            if (isNullOrEmpty(verse.footnoteSparce)) {
                verse.footnoteSparce = SparseArray()
            }
            // After this put, the null check below passes whenever the stored content was
            // non-null.
            verse.footnoteSparce!!.put(verseAri, footNote.content)
            if (verse.footnoteSparce!!.get(verseAri) != null) {
                verse.footNoteIndex = verseAri
                verse.kjvStrongs = ""
                verse.showxref = false
                notifyItemChanged(position)
            }
        } else {
            val verse = getVerse(position) ?: return

            if (verse.footNoteIndex == verseAri) {
                verse.footNoteIndex = -1
                notifyItemChanged(position)
                return
            }
            // The footnote string is parsed only once, when the map is still empty. Later taps
            // reuse the parsed map.
            if (isNullOrEmpty(verse.footnoteSparce) && !verse.footnote.isBlank()) {
                verse.footnoteSparce = SparseArray()
                // Footnotes are stored as "key,text" entries separated by ';'. For example, "3,See
                // note;5,Other" gives keys 3 and 5; the text may hold commas. A key that is not a
                // number throws.
                for (noteData in verse.footnote.split(";")) {
                    if (noteData.isBlank()) continue
                    val noteLabel = noteData.split(",", limit = 2)
                    verse.footnoteSparce!!.put(noteLabel[0].toInt(), noteLabel[1])
                }
            }
            if (verse.footnoteSparce?.get(verseAri) != null) {
                verse.footNoteIndex = verseAri
                verse.kjvStrongs = ""
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Returns each selected row to its unselected look in the cached builder, rebinds it and
     * empties the selection. Passing false skips the listener call, so a caller can batch it with
     * other changes.
     */
    fun clearSelection(isNotify: Boolean = true) {
        val size = selected.size()
        for (position in 0 until size) {
            if (size != selected.size()) throw ConcurrentModificationException()
            val index = selected.keyAt(position)
            if (selected.valueAt(position)) {
                val span = spanCache[index]
                if (span != null) {
                    val verse = getVerse(index)
                    if (verse != null) {
                        val hasHighlights = verse.highlightColor != 0 || verse.highlights.isNotEmpty()
                        VerseSpans.decorateVerse(
                            verse,
                            hasHighlights,
                            false,
                            index,
                            showBoth,
                            span,
                            firstVerseIndex
                        )
                    }
                }
            }
            notifyItemChanged(index)
        }
        selected.clear()
        if (isNotify) {
            notifyChangeListeners()
        }
    }

    public override fun onViewDetachedFromWindow(holder: VerseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.clearAnimation()
    }

    /**
     * Returning true tells RecyclerView to recycle the holder even though it has transient state.
     * Animations are cleared first so a recycled row does not keep flashing.
     */
    public override fun onFailedToRecycleView(holder: VerseViewHolder): Boolean {
        holder.itemView.clearAnimation()
        return true
    }

    /**
     * Out-of-range positions are ignored. If the row has no cached builder, selection is left
     * unchanged and the row is only rebound. Otherwise the selection flips and the cached builder
     * is redecorated to match.
     */
    fun toggleSelection(position: Int, notifyListener: Boolean) {
        if (position < 0 || position >= (verses?.size ?: 0)) return
        if (spanCache[position] != null) {
            val forDeselect = selected.get(position, false)
            val verse = verses?.get(position)
            if (verse != null) {
                if (!forDeselect)
                    selected.put(position, true) else selected.delete(position)
                val hasHighlights = verse.highlightColor != 0 || verse.highlights.isNotEmpty()
                VerseSpans.decorateVerse(
                    verse,
                    hasHighlights,
                    !forDeselect,
                    position,
                    showBoth,
                    spanCache[position]!!,
                    firstVerseIndex
                )
            }
        }
        notifyItemChanged(position)
        if (notifyListener)
            notifyChangeListeners()
    }

    fun setLineSpacing(value: Float) {
        lineSpacing = value
    }

    /**
     * Builds one block per cursor row, each a clickable, bold, underlined label followed by the
     * target verses' texts on their own lines. It returns null when the cursor is empty, which
     * toggleXref treats as no cross references.
     */
    fun buildXrefText(cursor: Cursor, verse: Verse): SpannableStringBuilder? {
        if (!cursor.moveToFirst()) return null

        val builder = SpannableStringBuilder()
        builder.setSpan(StyleSpan(Typeface.BOLD), builder.length, builder.length, 0)

        var startVerse: Int = Integer.parseInt(verse.verseNum)

        do {
            val targetStart: Int = cursor.getInt(cursor.getColumnIndex("from_start"))
            val targetOfTargetStart: Int = cursor.getInt(cursor.getColumnIndex("to_start"))
            val targetEnd: Int = cursor.getInt(cursor.getColumnIndex("to_end"))
            // Counts the target verses from the to_start and to_end verse numbers. For example,
            // verses 3 to 5 give 5 - 3 + 1 = 3. A to_end of 0 or less means a single verse.
            val targetVerseCount: Int =
                if (targetEnd > 0) (Ari.toVerse(targetEnd) - Ari.toVerse(targetOfTargetStart) + 1) else 1
            val targetAris = IntArrayList(targetVerseCount)
            if (targetStart < startVerse) startVerse = targetStart
            val targetBook = Ari.toBook(targetOfTargetStart)
            val targetChapter = Ari.toChapter(targetOfTargetStart)
            val targetVerse = Ari.toVerse(targetOfTargetStart)

            val label: Verse? = loadVerse(bible, targetOfTargetStart)
            // The label gets a " - end" suffix only for ranges. For example, a label for verse 3
            // with three verses reads with " - 5" appended.
            val endVerse: Int? = if (targetVerseCount > 1) Ari.toVerse(targetEnd) else null

            val labelStart: Int = builder.length
            if (label != null) {
                if (builder.isNotEmpty()) builder.append("\n")
                builder.append(DpUtils.verseLabel(label))
                if (endVerse != null) builder.append(" - ").append(endVerse.toString())
                builder.setSpan(
                    VerseClickSpan(
                        "",
                        App.skin.accentColor,
                        dialogListener,
                        0,
                        VerseClickSpan.SpanType.TYPE_XREF,
                        targetOfTargetStart,
                        -1
                    ),
                    labelStart,
                    builder.length,
                    0
                )
                builder.setSpan(StyleSpan(Typeface.BOLD), labelStart, builder.length, 0)
                builder.setSpan(UnderlineSpan(), labelStart, builder.length - 1, 0)
            }
            // Verse texts come from loadVerseTexts for database-based Bibles, otherwise from
            // getVerseRange. Both need App.instance.readingPosition to be non-null.
            val verses: List<Verse> = if (bible!!.isDatabaseBased) {
                loadVerseTexts(
                    bible!!, App.instance.readingPosition!!, targetOfTargetStart, targetEnd, true
                )
            } else {
                getVerseRange(
                    targetOfTargetStart,
                    targetEnd,
                    bible!!,
                    App.instance.readingPosition!!,
                    true
                )
            }

            // Yes-format verses carry their number separately, so it is prefixed here. Other
            // verses' text is appended as is.
            for (target in verses) {
                if (builder.isNotEmpty()) builder.append("\n")
                if (target.iSyesBible) builder.append(target.verseNum + " ")
                builder.append(target.verse)
            }
        } while (cursor.moveToNext())

        return builder
    }

    fun buildVerseSpans(
        verse: Verse,
        verseText: TextView,
        position: Int,
        withNumbers: Boolean,
        flowText: TextView,
        linkListener: VerseClickSpan.SpanClickListener,
        firstIndex: Int,
        withBoth: Boolean,
        chapter: Int,
        forStrongs: Boolean = false
    ): SpannableStringBuilder {
        // For Strong's text, highlights, selection and yes-format are off, numbers are always
        // shown, and no cached builder is passed, so the result is built fresh and kept out of
        // spanCache. Otherwise numbers need both withNumbers and direction above -1.
        val isSelected = selected.get(position, false)
        return VerseSpans.buildVerseText(
            verseText,
            verse,
            !forStrongs && verse.isHighLighted,
            !forStrongs && isSelected,
            position,
            forStrongs || withNumbers && direction > -1,
            flowText,
            linkListener,
            firstIndex,
            !forStrongs && verse.iSyesBible,
            chapter,
            if (forStrongs) null else spanCache[position],
            true
        )
    }

    /**
     * Defaults of -1 or null mean the property is left unchanged. Each change increments revision
     * so rows restyle on rebind. A size change also empties the first verse's builder, which holds
     * the chapter number, and preserveDirection empties every cached builder.
     */
    fun updateStyle(
        newTextSize: Float = -1f,
        newTypeface: Typeface? = null,
        newLineSpacing: Float = -1f,
        preserveDirection: Boolean = false
    ) {
        if ((newTextSize != -1f) && (fontSize != newTextSize)) {
            fontSize = newTextSize
            val spans: SpannableStringBuilder? = spanCache[firstVerseIndex]
            spans?.clear()
            revision++
        }
        if (newTypeface != null && newTypeface != typeface) {
            typeface = newTypeface
            revision++
        }
        if (newLineSpacing != -1f && newLineSpacing != lineSpacing) {
            lineSpacing = newLineSpacing
            revision++
        }
        if (preserveDirection) {
            preallocateSpans()
            revision++
        }
        notifyDataSetChanged()
    }

    /**
     * Loads a new list. The order matters: the old count is read first to pick the notify call, a
     * new loadTime invalidates every row's tag, and cached builders are reset before verses is
     * swapped, so preallocateSpans uses the outgoing item count.
     */
    @Synchronized
    fun setVerses(
        sample: ArrayList<Verse>,
        preserveDirection: Boolean = false,
        useSecondAri: Boolean = false,
        newChapter: Int = 0,
        newBible: Bible? = null
    ) {
        val oldCount = itemCount
        chapterNum = newChapter
        // The preserveDirection argument becomes the showNumbers setting, and useSecondAri becomes
        // showBoth, which is passed to every span build and decoration.
        showNumbers = preserveDirection
        showBoth = useSecondAri
        loadTime = System.currentTimeMillis()
        preallocateSpans()
        bible = newBible
        ColorUtils.reset()
        firstVerseIndex = 1
        verses = sample
        firstVerseIndexSearch()

        selected.clear()
        expandedNotes.clear()
        // When the row count changes, a full refresh is needed; otherwise the old rows are rebound
        // in place.
        if (oldCount != itemCount) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeChanged(0, oldCount)
        }
    }

    val selectedSet: SparseBooleanArray
        get() = selected

    /**
     * Returns "" when nothing is selected. One verse gives a quoted text with its reference, for
     * example “text” then a line "  — Book 3:16 (Name)". Several verses give a header line and one
     * verse per line.
     */
    fun buildShareText(navManager: BibleNavigator, bible: Bible): String {
        val book = navManager.getBookAt(bible)
        val bookName = book?.name
        val chapter = navManager.chapter

        val versionName = bible.metadata.shortName
        // The verse separator is the Ethiopic colon for the parts VerseFormat picks, otherwise
        // ":". The version name is added only when VerseFormat allows it.
        val verseSeparator = if (VerseFormat.usesEthiopicColon(navManager.partIndex)) "፥" else ":"
        val versionSuffix = if (VerseFormat.showVersionName(bible)) " ($versionName)" else ""

        if (selected.size() == 1) {
            val verse = getVerse(selected.keyAt(0))
            if (verse != null) {
                val verseHead = if (verse.iSyesBible)
                    verse.verseNum
                else DpUtils.getVerseNumber(verse.verse)

                // The verse number is removed from the text so it appears only in the reference.
                // Yes-format verses use their verseNum, and others take the number from the text.
                val text = verse.verse.removeYesFormating().replace(verseHead, "")
                return "“" + text.trim(' ') + "”\n  — " + bookName + " " + chapter + verseSeparator + verseHead + versionSuffix
            }
        } else if (selected.size() > 1) {
            var result = "$bookName $chapter$versionSuffix\n¯¯¯¯¯¯¯¯¯¯\n"

            var previousPosition = 0
            val size = selected.size()
            for (index in 0 until size) {
                if (size != selected.size()) throw ConcurrentModificationException()
                val position = selected.keyAt(index)
                // A gap between selected positions inserts an ellipsis line. For example,
                // positions 2, 3 and 7 put " … " between verses 3 and 7. It never fires after
                // position 0, because previousPosition 0 counts as no previous verse.
                if (previousPosition > 0 && (position - previousPosition) > 1) {
                    result += "\n …  \n"
                }
                val verse = getVerse(position)
                if (verse != null) {
                    val text = verse.verse.removeYesFormating().trim(' ')
                    val prefix = if (text.startsWith(verse.verseNum)) "" else verse.verseNum + " "
                    result += ColorUtils.normalizeText(prefix + text + "\n")
                }
                previousPosition = position
            }

            // Drops the trailing newline added after the last verse.
            return result.substring(0, result.lastIndexOf("\n"))
        }
        return ""
    }

    /**
     * Row ids come from the Verse's hashCode, and -1 is used when there is no verse at that
     * position.
     */
    override fun getItemId(position: Int): Long {
        val verse = getVerse(position)
        return if (verse != null) verse.hashCode().toLong() else -1
    }

    override fun getItemCount(): Int {
        return verses?.size ?: 0
    }

    /**
     * The verse is found with indexOf, which uses equals. Its builder is emptied rather than
     * removed, so the next bind sees a blank builder and rebuilds it.
     */
    fun invalidateVerse(verse: Verse) {
        val index = verses?.indexOf(verse)
        if (index != null && index >= 0) {
            spanCache[index]?.also {
                it.clearSpans()
                it.clear()
            }
            notifyItemChanged(index)
        }
    }

    /**
     * onBindViewHolder flashes this position on its next bind and then clears it.
     */
    fun setFlashPosition(position: Int, lastVerseVisibility: Boolean = false) {
        flashPosition = position
        notifyItemChanged(flashPosition)
    }

    /**
     * Position 0 gets type 0 unless it holds verse 1. The last position gets viewTypeLast. The
     * firstVerseIndex row gets viewTypeFlowText. Other rows are typed as title, footnote or verse.
     * For example, with firstVerseIndex 1 in a list of 10, rows 0, 1 and 9 are 0, flow text and
     * last.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            if (firstVerseIndex != 0) {
                return 0
            }
        } else {
            if (position == this.itemCount - 1) {
                return viewTypeLast
            } else {
                if (position != firstVerseIndex) {
                    val verse = getVerse(position) ?: return viewTypeVerse
                    when {
                        verse.isTitle -> return viewTypeTitle
                        verse.isFootNote -> return viewTypeFootnote
                        else -> return viewTypeVerse
                    }
                }
            }
        }
        return viewTypeFlowText
    }

    /**
     * @param txt A string that looks like "1", "2", without the colon or anything.
     * @return 0-based index of match in [verses], or `-1` if not found
     */
    fun findVerseIndex(txt: String): Int {
        // Linear scan that returns the first position whose verseNum equals txt exactly, so "1"
        // does not match "10".
        for (i in 0 until (verses?.size ?: return -1)) {
            if (verses!![i].verseNum == txt) {
                return i
            }
        }
        return -1
    }

    private fun notifyChangeListeners() {
        for (changeListener in changeListeners) {
            changeListener()
        }
    }

    fun refresh(leadUpdate: Boolean, isNotify: Boolean) {
        refresh(false, leadUpdate, isNotify)
    }

    /**
     * leadUpdate empties every cached builder. Otherwise rebuildSpan empties only the first
     * verse's builder and rebinds just that row, unless a full refresh follows because isNotify is
     * true.
     */
    fun refresh(rebuildSpan: Boolean, leadUpdate: Boolean, isNotify: Boolean) {
        if (leadUpdate)
            preallocateSpans(itemCount)
        else if (rebuildSpan) {
            if (firstVerseIndex >= 0) {
                spanCache[firstVerseIndex] = SpannableStringBuilder()
                if (!isNotify) {
                    notifyItemChanged(firstVerseIndex)
                }
            }
        }
        if (isNotify)
            notifyDataSetChanged()
    }

    /**
     * View types are negative, except the 0 used for a leading row before verse 1, so they can be
     * told apart in onCreateViewHolder.
     */
    companion object {
        const val viewTypeFlowText: Int = -2
        const val viewTypeNormal: Int = -11
        const val viewTypeTitle: Int = -12
        const val viewTypeFootnote: Int = -13
        const val viewTypeVerse: Int = viewTypeNormal

        const val viewTypeLast: Int = -1

        /**
         * Prefix placed before each note, drawn on the panel background in bind.
         */
        val separator: String = " ❞ "
    }

    /**
     * Returns an incoming Spannable itself instead of a copy. The TextView then shows the very
     * builder held in spanCache, so in-place decoration reaches the screen after a relayout.
     */
    class TextSpannableFactory : Spannable.Factory() {
        override fun newSpannable(source: CharSequence?): Spannable {
            val s = if (source is Spannable) source else null
            return s ?: super.newSpannable(source)
        }
    }

    /**
     * The flash fades the accent color in to 40% alpha over 500 ms and reverses once, about one
     * second in all. ArgbEvaluator blends the color channels. flashPosition is cleared so later
     * rebinds do not flash again.
     */
    override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
        // Flash the background of the requested position
        if (position == flashPosition) {
            val animator = ObjectAnimator.ofInt(
                holder.itemView, "backgroundColor",
                ColorUtils.withAlpha(App.skin.accentColor, 0.0f),
                ColorUtils.withAlpha(App.skin.accentColor, 0.4f)
            )
            animator.setTarget(holder.itemView)
            animator.setDuration(500)
            animator.setRepeatMode(ValueAnimator.REVERSE)
            animator.setRepeatCount(1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                animator.setAutoCancel(true)
            }
            animator.setEvaluator(ArgbEvaluator())
            animator.start()
            // Reset
            flashPosition = -1
        }
        verses?.run {
            holder.bind(this[position])
        }
    }

    /**
     * Every type inflates the same layout and differs only in padding. Type 0 gets 80 dp at the
     * top, viewTypeLast falls into the else branch and gets 180 dp at the bottom, and the
     * flow-text, title, footnote and verse types get none.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.verse_layout, parent, false)
        when (viewType) {
            viewTypeFlowText -> {
                view.findViewById<TextView>(R.id.flow_text).visibility = View.VISIBLE
                view.setPadding(0, 0, 0, 0)
            }
            0 -> {
                view.setPadding(0, DpUtils.dpToPx(parent.resources, 80f), 0, 0)
            }
            viewTypeTitle, viewTypeFootnote, viewTypeNormal -> {
                view.setPadding(0, 0, 0, 0)
            }
            else -> view.setPadding(
                0,
                0,
                0,
                DpUtils.dpToPx(parent.resources, 180f)
            )
        }
        return VerseViewHolder(view)
    }
}
