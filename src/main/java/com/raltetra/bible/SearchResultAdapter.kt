/*
 * Shows search hits in a RecyclerView, highlights the searched terms in each verse, and sends taps
 * either to registered listeners or to the Strong's screen. Results arrive one at a time through
 * insertVerse or addVerse. Both rebuild the two highlight patterns whenever the search text or the
 * match mode changes. Holders read those patterns and lastSearchText at bind time, so a verse is
 * highlighted against the query in effect when it is bound. insertVerse fills a block at the head
 * of the list in arrival order, while addVerse appends to the tail.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.util.MatchMode
import com.raltetra.bible.util.SearchEngine
import com.raltetra.bible.util.SearchTextUtils
import et.tigrinya.tigrigna.bible.R
import kotlin.math.min

class SearchResultAdapter(con: Context, private var verses: ArrayList<Verse>?) : RecyclerView.Adapter<SearchResultAdapter.VerseViewHolder>() {

    val context: Context = con
    var matchMode: MatchMode? = null
    private var query: String? = null
    private var highlightPattern: SearchEngine.QueryToken? = null
    private var smartHighlightPattern: SearchEngine.QueryToken? = null
    /**
     * Marks the next slot for insertVerse. It grows with each insert, and only clearVerses resets
     * it.
     */
    private var insertIndex = 0
    private var textSize = 16f
    private val listeners = ArrayList<(Verse) -> Unit>()
    private val map = SparseBooleanArray()
    private val highlightColor: Int
    /**
     * Holds the search text behind the current patterns. Resetting it to empty forces the next
     * added verse to rebuild them.
     */
    var lastSearchText = ""

    init {
        highlightColor = App.skin.highlightBackgroundColor
    }

    /**
     * Resets insertIndex together with the list, so the next inserted verse goes back to position
     * 0.
     */
    fun clearVerses(){
        verses?.clear()
        insertIndex = 0
        notifyDataSetChanged()
    }



    /**
     * Returns null for an out-of-range position or a null list. This covers a holder whose
     * adapterPosition is no longer valid.
     */
    private fun getVerse(position: Int): Verse? {
        return verses?.let {
            if (position < 0 || position >= it.size) {
                null
            } else {
                it[position]
            }
        }


    }

    /**
     * Every registered listener receives the same verse. Nothing is sent when the position has no
     * verse.
     */
    private fun notifyVerseSelected(position: Int) {
        for (l in listeners) {
            val verse = getVerse(position)
            if (verse != null) {
                l(verse)
            }
        }
    }

    override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
        val verse = verses?.get(position)
        holder.bind(verse)
    }

    fun addListener(v: (Verse) -> Unit) {
        listeners.add(v)
    }

    override fun getItemCount(): Int {
        return verses?.size?:0

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {
        val vi = LayoutInflater.from(parent.context)
        return VerseViewHolder(
                vi.inflate(
                        R.layout.search_verse_layout,
                        parent,
                        false
                )
        )
    }

    /**
     * The query is read as a font name when a holder is created. Holders that already exist keep
     * their typeface after notifyDataSetChanged rebinds them.
     */
    fun setQuery(query: String?) {

        this.query = query
        notifyDataSetChanged()
    }



    /**
     * Inserts at insertIndex, so successive calls keep their arrival order ahead of appended
     * verses. For example, with [A, B] added by addVerse, inserting X and then Y gives [X, Y, A,
     * B].
     */
    fun insertVerse(verse: Verse, txt: String, matchMode: MatchMode) {

        if (verses == null) {
            verses = ArrayList()
        }
        if (this.matchMode != matchMode) {
            this.matchMode = matchMode
            // the same text parses differently in another match mode
            lastSearchText = ""
        }

        // Patterns are rebuilt only when the search text or the match mode changes, not per verse.
        if (lastSearchText != txt) {
            lastSearchText = txt
            // In EXACT mode, the lowercased text is wrapped in double quotes before parsing. Other
            // modes parse the lowercased text as it is.
            val search = if (this.matchMode != MatchMode.EXACT) {
                txt.lowercase()
            } else {
                "\"" + txt.lowercase() + "\""
            }
            highlightPattern = SearchEngine.QueryToken(SearchTextUtils.parseSearchTerms(search))
            // The smart pattern is built from every variant of the parsed terms. It is used only
            // for verses flagged as smart search results.
            smartHighlightPattern =
                SearchEngine.QueryToken(SearchTextUtils.expandAllVariants(highlightPattern?.terms))
        }
        verses?.add(insertIndex, verse)
        insertIndex++
        notifyItemInserted(insertIndex - 1)
    }

    /**
     * Same pattern handling as insertVerse, but the verse goes to the tail and insertIndex is left
     * unchanged.
     */
    fun addVerse(verse: Verse, txt: String, matchMode: MatchMode) {
        if (verses == null) {
            verses = ArrayList()
        }
        if (this.matchMode != matchMode) {
            this.matchMode = matchMode
            // the same text parses differently in another match mode
            lastSearchText = ""
        }

        if (lastSearchText != txt) {
            lastSearchText = txt
            val search = if (this.matchMode != MatchMode.EXACT) {
                txt.lowercase()
            } else {
                "\"" + txt.lowercase() + "\""
            }
            highlightPattern = SearchEngine.QueryToken(SearchTextUtils.parseSearchTerms(search))
            smartHighlightPattern =
                SearchEngine.QueryToken(SearchTextUtils.expandAllVariants(highlightPattern?.terms))
        }

        verses?.add(verse)
        verses?.let {
            notifyItemInserted(it.size - 1)
        }

    }

    fun setTextSize(size: Float) {
        // An unchanged size skips the full redraw.
        if (textSize == size) return
        textSize = size
        notifyDataSetChanged()
    }


    inner class VerseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val root: View = itemView
        private val verseText: TextView = itemView.findViewById(R.id.verseText)
        private val chapterText: TextView = itemView.findViewById(R.id.chapter_text)
        private val smartNotice: TextView = itemView.findViewById(R.id.smart_notification)
        private var spannable: SpannableStringBuilder? = null

        /**
         * Typefaces are set once per holder from the query current at creation time. They are not
         * updated on rebinds.
         */
        init {
            root.setOnClickListener {
                openResult()
            }
            verseText.typeface = App.ensureInitialized().getTypeface(query)
            // Subpixel positioning gives smoother glyph spacing, which matters most at small text
            // sizes.
            verseText.paintFlags = verseText.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            smartNotice.setTextColor(App.skin.textColor)
            chapterText.typeface = App.ensureInitialized().getTypeface(query)
        }

        private fun openResult() {
            val verse = getVerse(
                    adapterPosition)
            if (verse != null) {
                // result type 2 is a Strong's dictionary entry
                if(verse.searchResultType != 2) {
                    notifyVerseSelected(adapterPosition)
                }else{
                    val i = Intent(context, StrongsActivity::class.java)
                    i.putExtra(StrongsActivity.getExtraKey(),verse.strongsNumber)
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an
                    // Activity. REORDER_TO_FRONT brings back a running instance instead of
                    // stacking another one.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    context.startActivity(i)
                }
            }
        }

        /**
         * This is the regex fallback used when no pattern has been built. The holder's single
         * SpannableStringBuilder is cleared and refilled on each call.
         */
        private fun highlightMatches(verse: Verse?): SpannableStringBuilder {
            if (spannable == null) {
                spannable = SpannableStringBuilder()
            }
            spannable!!.clear()
            spannable!!.append(verse?.verse)
            var er: Regex?
            er = if (matchMode == MatchMode.WHOLE) {
                Regex("((?i)$lastSearchText)")
            } else {
                Regex("(" + String.format("(?i)\\b%s\\b", lastSearchText) + ")")

            }
            // Only the first match is taken. Its groupValues hold the whole match and the one
            // capture group, which have the same text.
            val m = er.find(spannable!!, 0)
            var offset = 0
            if (m != null) {
                for (s in m.groupValues) {
                    Log.e("VA", "match: $s")
                    if (s.isEmpty()) {
                        continue
                    }
                    // Each value is searched from offset, and offset moves to the last character
                    // of the previous hit. For "love and love" with text "love", the whole match
                    // hits index 0, the search resumes at 3, and the group hits index 9. Both
                    // words end up highlighted.
                    val index = spannable!!.indexOf(s, offset, false)
                    if (index < 0) continue
                    offset = index + s.length - 1
                    spannable!!.setSpan(
                            BackgroundColorSpan(App.skin.highlightBackgroundColor),
                            index,
                            index + s.length,
                           Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                }

            }
            return spannable!!
        }

        private fun bindVerseText(verse: Verse) {


            // Order of preference: the smart pattern for smart results, then the plain pattern,
            // then the regex fallback, then the unhighlighted verse.
            if (verse.isSmartSearchResult && smartHighlightPattern != null) {
                verseText.text = SearchEngine.highlight(verse.verse, smartHighlightPattern, App.skin.highlightBackgroundColor)
            } else if (highlightPattern != null) {
                verseText.text = SearchEngine.highlight(verse.verse, highlightPattern, App.skin.highlightBackgroundColor)
            } else if (!lastSearchText.isNullOrEmpty()) {
                verseText.text = highlightMatches(verse)
            } else {
                verseText.text = verse.verse

            }


        }

        @SuppressLint("SetTextI18n")
        fun bind(verse: Verse?) {

            // A null verse returns early, leaving the recycled row with its previous content.
            if (verse == null) return
            if (verse.isSmartSearchResult) {
                smartNotice.visibility = View.VISIBLE
                smartNotice.setTextColor(App.skin.accentColor)
            } else {
                smartNotice.visibility = View.GONE
            }

            // Light skins use the skin's colors. Dark skins use fixed yellow for the reference and
            // white for the verse.
            if (App.skin.isLight) {
                chapterText.setTextColor(App.skin.accentColor)
                verseText.setTextColor(App.skin.textColor)
            } else {
                chapterText.setTextColor(ContextCompat.getColor(context, R.color.md_yellow_700))
                verseText.setTextColor(Color.WHITE)
            }



            // Text size is capped at 22. A setting of 28 renders at 22, and 16 stays 16.
            verseText.textSize = min(textSize, 22f)
            if (verse.isSmartSearchResult) {
                verseText.setBackgroundResource(R.drawable.widgetbg)
            } else {
                // Clears the smart-result background a recycled row may still carry.
                verseText.setBackgroundResource(0)
            }

            // result type 2 is a Strong's dictionary entry, type 1 a chapter
            if(verse.searchResultType == 2){
                chapterText.text = "Strong's Dictionary"
                verseText.text = verse.searchResultText
            }else {
                // A chapter result shows the verse text followed by its verse number in brackets,
                // and the text gets no highlighting.
                if (verse.searchResultType == 1) {
                    chapterText.text = "Open chapter"
                    verseText.text = verse.verse + " : [" + verse.verseNum + "]"


                } else {
                    // Other results show the book name with chapter:verse, found through the app's
                    // current position object.
                    val bookAtIndex = App.ensureInitialized().position.getBook(verse.bookIndex, verse.partIndex)
                    chapterText.text = bookAtIndex?.name + "  " + verse.chapter + ":" + verse.verseNum
                    bindVerseText(verse)
                }
            }

        }

    }
}
