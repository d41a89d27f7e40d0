/*
 * Shows Verse objects as RecyclerView rows from one layout, with selected rows and expanded notes
 * tracked in two SparseBooleanArrays keyed by adapter position. A row tap expands a collapsed note
 * and stops there; otherwise it collapses an open note, toggles selection, rebuilds the verse text
 * and runs the registered callbacks. The delete and edit buttons remove the note after a
 * confirmation or open NoteActivity, and notesEnabled decides whether either may write.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.util.VerseSpans
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor

class VerseAdapter(con: Context, list: ArrayList<Verse>?) : RecyclerView.Adapter<VerseAdapter.VerseViewHolder>() {
    val context = con
    private var verses = list
    /**
     * Deselecting deletes the key, so only selected positions are stored.
     */
    val selected = SparseBooleanArray()
    val expandedNotes = SparseBooleanArray()

    private val callbacks: MutableList<() -> Unit> = ArrayList()
    var notesEnabled = true

    val selectedCount: Int
        get() = selected.size()

    val firstSelectedVerse: Verse?
        get() = if (selectedCount == 0) null else getVerse(selected.keyAt(0))

    /**
     * Type 0 is the first row, -1 the last and -11 the rest; onCreateViewHolder ignores the type
     * and inflates the same layout for all of them.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return 0
        return if (position == itemCount - 1) -1 else -11
    }

    override fun getItemCount(): Int {
        return if (verses == null) 0 else verses!!.size
    }

    override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
        verses?.let { holder.bind(it[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.title_verse_layout, parent, false)

        // Sets a 14dp top padding on every row and zero on the other three sides, replacing the
        // layout's own padding.
        v.setPadding(0, DpUtils.dpToPx(parent.resources!!, 14f), 0, 0)
        return VerseViewHolder(v)
    }

    fun getVerse(i: Int): Verse? {
        verses?.let {
            if (i >= 0 && i < it.size) {
                return it[i]
            }
        }
        return null
    }

    fun addCallback(v: () -> Unit) {
        callbacks.add(v)
    }

    fun setVerses(sample: ArrayList<Verse>) {
        verses = sample
        // Each verse gets updateIfTitle before the rebind, and the selection is reset because its
        // keys are positions in the old list.
        verses?.forEach { it.updateIfTitle() }
        selected.clear()
        notifyDataSetChanged()
    }


    inner class VerseViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var verse: Verse? = null

        private val verseText: TextView? = itemView.findViewById(R.id.verseText)
        private val flowText: TextView? = itemView.findViewById(R.id.flow_text)
        private val noteText: TextView? = itemView.findViewById(R.id.note_tv)
        private val bookName: TextView? = itemView.findViewById(R.id.bookname)
        private val bibleName: TextView? = itemView.findViewById(R.id.bibleName)

        private val noteContainer: LinearLayout? = itemView.findViewById(R.id.note_container)

        init {
            itemView.setOnClickListener { handleClick(it) }
            itemView.findViewById<View>(R.id.delete_note_btn)?.setOnClickListener { handleClick(it) }
            itemView.findViewById<View>(R.id.edit_note_btn)?.setOnClickListener { handleClick(it) }
            verseText?.typeface = App.ensureInitialized().getTypeface("CharterBT")
            flowText?.typeface = App.ensureInitialized().getTypeface("CharterBT")

            // Skin colors are read once per holder here, so a recycled row keeps the colors it was
            // created with.
            verseText?.let { it.textColor = App.skin.textColor }
            flowText?.let { it.textColor = App.skin.textColor }
            noteContainer?.setBackgroundColor(App.skin.noteBackgroundColor)
        }

        private fun updateText(verse: Verse) {
            val sel = selected.get(adapterPosition, false)
            val hl = verse.highlightColor != 0 || !verse.highlights.isEmpty()
            verse.let { v ->
                verseText?.text = VerseSpans.buildVerseText(
                    verseText!!, v, hl, sel, adapterPosition,
                    false, flowText!!, null, 0, v.iSyesBible, 0, v.htmled, true
                )
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(verse: Verse?) {
            this.verse = verse
            if (verse == null) return
            // Only the first row shows the chapter number, in the skin's chapter color.
            if (adapterPosition == 0) {
                flowText!!.text = "${verse.chapter}"
                flowText.textColor = App.skin.chapterNumberColor
            }
            bookName?.text = DpUtils.verseLabel(verse).toString()
            bibleName?.text = verse.bibleName
            noteText!!.text = verse.note
            // The note panel is shown only when this position is expanded and the verse has a
            // note, so clearing a note hides the panel.
            if (expandedNotes.get(adapterPosition) && !verse.note.isNullOrEmpty()) {
                noteContainer?.visibility = View.VISIBLE
            } else {
                noteContainer?.visibility = View.GONE
            }
            updateText(verse)
        }

        private fun handleClick(view: View) {
            if (view.id == R.id.delete_note_btn) {
                context.alert {
                    title = "Delete note??"
                    positiveButton("Delete") {
                        verse?.let { v ->
                            v.note = ""
                            // With notes disabled, the note is cleared only on the in-memory verse
                            // and nothing is deleted from the database.
                            if (notesEnabled) App.ensureInitialized().database
                                .use { deleteRows("highlights", null, v) }
                        }
                        notifyItemChanged(adapterPosition)
                    }
                    negativeButton("Cancel") {

                    }
                }.show()
                return
            }
            if (view.id == R.id.edit_note_btn) {
                verse?.let { v ->
                    App.ensureInitialized().currentVerse = v
                    val intent = Intent(App.ensureInitialized(), NoteActivity::class.java)
                    if (!notesEnabled)
                        intent.putExtra(NoteActivity.extraNoSave, true)
                    context.startActivity(intent)
                }
                return
            }
            // A click on a verse with a note first expands the note; the next click collapses it
            if (!verse?.note.isNullOrEmpty()) {
                if (!expandedNotes.get(adapterPosition)) {
                    expandedNotes.put(adapterPosition, true)
                    notifyItemChanged(adapterPosition)
                    return
                }
                // The collapsing tap does not return, so it also toggles this row's selection
                // below.
                expandedNotes.delete(adapterPosition)
                notifyItemChanged(adapterPosition)
            }

            if (selected.get(adapterPosition, false)) {
                selected.delete(adapterPosition)
            } else selected.put(adapterPosition, true)
            updateText(verse!!)

            // Callbacks run only on a selection toggle, never on a note expansion or a button
            // press.
            invokeCallbacks()
        }
    }

    private fun invokeCallbacks() {
        for (f in callbacks) f()
    }
}
