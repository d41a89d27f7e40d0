/*
 * Lists saved highlights or notes from the highlights table and lets the user act on the verses
 * they select. It loads rows off the UI thread with whichever query is active, turns them into
 * Verse objects and gives them to the VerseAdapter on the UI thread. The adapter's selection
 * drives the floating buttons: deleting removes the matching rows, opening jumps the shared App
 * position to the verse, and the note button hands the verse to NoteActivity through App. The
 * options-menu toggle swaps the active query and reloads the list.
 */
package com.raltetra.bible

import android.content.Intent
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import et.tigrinya.tigrigna.bible.R
import java.util.ConcurrentModificationException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * This is simple activity to view notes / highlights
 */
class NoteVieweActivity : BaseActivity() {

    private var notesRecycler: androidx.recyclerview.widget.RecyclerView? = null
    private var adapter: VerseAdapter? = null
    private lateinit var toolbar: Toolbar
    private var fab: FloatingActionButton? = null
    private var fabSelectAll: FloatingActionButton? = null
    private var openFab: FloatingActionButton? = null
    private var noteFab: FloatingActionButton? = null

    /**
     * Rows whose trimmed note is non-empty, newest id first, capped at 2000.
     */
    private val notesQuery =
        "SELECT * FROM highlights WHERE trim(note) <>'' AND note IS NOT NULL ORDER BY id DESC LIMIT 2000;"
    /**
     * A row counts as a highlight when highlight is neither empty nor '0', or when col3 is
     * non-empty; the order and the cap of 2000 match the notes query.
     */
    private val highlightsQuery =
        "SELECT * FROM highlights WHERE (highlight <>'' AND highlight IS NOT '0') OR (col3 <> '' AND col3 IS NOT NULL) ORDER BY id DESC LIMIT 2000;"
    /**
     * Starts on highlights, is switched only by the menu toggle, and is read through getQuery each
     * time loadVerses runs.
     */
    private var activeQuery: String = highlightsQuery
    private val requestCode = 358

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_viewe)
        // setup toolbar
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(getString(R.string.highlights))

        // handle incoming intent
        handleIntent(intent)

        notesRecycler = findViewById<RecyclerView>(R.id.notesRecycler)
        notesRecycler?.layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(
                this,
                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                false
            )
        // The adapter has no verses yet; reloadNotes fills it once the background load finishes.
        adapter = VerseAdapter(this, null)
        notesRecycler?.adapter = adapter

        noteFab = findViewById<FloatingActionButton>(R.id.noteFab)
        // NoteActivity is handed the verse through App.currentVerse rather than through the
        // intent. The selection is cleared even when nothing was selected.
        noteFab?.setOnClickListener { _ ->
            adapter?.firstSelectedVerse?.let { verse ->
                val intent = Intent(this, NoteActivity::class.java)
                App.ensureInitialized().currentVerse = verse
                startActivityForResult(intent, requestCode)
            }
            adapter?.selected?.clear()
        }

        fab = findViewById<FloatingActionButton>(R.id.fab)
        fab?.setOnClickListener { _ ->
            deleteSelected()
        }


        fabSelectAll = findViewById<FloatingActionButton>(R.id.fabSelectAll)
        fabSelectAll?.setOnClickListener {
            // Select-all toggles. With 3 of 5 rows selected, positions 0 to 4 are all marked true;
            // with 5 of 5 selected, the selection is emptied.
            if (adapter!!.selected!!.size() < adapter!!.itemCount) {
                for (i in 0 until adapter!!.itemCount) {
                    adapter?.selected?.put(i, true)
                }
            } else {
                adapter?.selected?.clear()
            }
            updateFabs()
            adapter?.notifyDataSetChanged()
        }

        openFab = findViewById<FloatingActionButton>(R.id.open)
        openFab?.setOnClickListener { _ ->
            adapter?.firstSelectedVerse?.let { verse ->
                App.ensureInitialized().position
                    .bible = App.ensureInitialized().findBible(verse.bibleName)
                App.ensureInitialized().position.setPosition(
                    verse.partIndex,
                    verse.bookIndex,
                    verse.chapter
                )
                App.ensureInitialized().position.pendingAction?.invoke()
                val intent = MainActivity.newIntent(this)
                // When a row has no stored verse number, it is worked out from the verse text. It
                // is written back onto the Verse object so that MainActivity receives a value in
                // the extra.
                if (verse.verseNum.isEmpty()) {
                    verse.verseNum = DpUtils.getVerseNumber(verse.verse)
                }
                intent.putExtra(MainActivity.VERSE_NUM_EXTRA, verse.verseNum)
                startActivity(intent)
            }

        }

        reloadNotes()

        // From here on, every change the adapter reports to its callback refreshes the buttons;
        // the call after it sets their first state.
        adapter?.addCallback { updateFabs() }
        updateFabs()
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_note_viewe, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Detaching and dropping the adapter makes any pending uiThread callback from reloadNotes
        // or deleteSelected find a null adapter and do nothing.
        notesRecycler?.adapter = null
        adapter = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)

        reloadNotes()
    }

    // handle possible new intent
    private fun handleIntent(intent: android.content.Intent?) {
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null){
            when(item.itemId){
                R.id.action_toggle -> {
                    // The menu item's title names the mode it would switch to. If it reads notes,
                    // the list becomes notes, the toolbar shows notes and the item is relabelled
                    // highlights; the else branch does the reverse.
                    if (item.title == getString(R.string.notes)){
                        supportActionBar?.setTitle(item.title)
                        item.title = getString(R.string.highlights)
                        activeQuery = notesQuery
                        reloadNotes()
                    } else {
                        supportActionBar?.setTitle(item.title)
                        item.title = getString(R.string.notes)
                        activeQuery = highlightsQuery
                        reloadNotes()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Runs off the UI thread. For each selected position, every highlights row with the same verse
     * text, chapter, bookIndex and partIndex is deleted; bible_name is not part of the match. If
     * the selection's size changes during the loop, it throws instead of reading shifted indices.
     */
    private fun deleteSelected() {
        doAsync {
            this@NoteVieweActivity.database.use {
                adapter?.selected?.let { selected ->
                    val oldSize = selected.size()
                    for (index in 0 until oldSize) {
                        if (oldSize != selected.size()) {
                            throw ConcurrentModificationException()
                        }
                        val key = selected.keyAt(index)
                        selected.valueAt(index)
                        adapter?.getVerse(key)?.let {
                            delete(
                                "highlights",
                                "verse = ? AND chapter = ? AND bookIndex = ? AND partIndex = ?",
                                arrayOf(
                                    it.verse,
                                    it.chapter.toString(),
                                    it.bookIndex.toString(),
                                    it.partIndex.toString()
                                )
                            )
                        }
                    }
                }
            }
            // The selection is cleared and the buttons refreshed on the UI thread; reloadNotes then
            // loads again off the UI thread and hands the list back on it.
            uiThread {
                adapter?.selected?.clear()
                updateFabs()
            }
            reloadNotes()
        }
    }

    /**
     * Blocks on the database, so it is only called from doAsync blocks. Each row needs a time
     * column that holds a numeric string, because the value is parsed with toLong.
     */
    private fun loadVerses(): ArrayList<Verse> {
        val verses = ArrayList<Verse>()
        this@NoteVieweActivity.database.use {
            val cursor = rawQuery(getQuery(), null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val verseNum = cursor.getString(cursor.getColumnIndex("verseNum"))
                        val verseText = cursor.getString(cursor.getColumnIndex("verse"))
                        val chapter = cursor.getInt(cursor.getColumnIndex("chapter"))
                        val bookIndex = cursor.getInt(cursor.getColumnIndex("bookIndex"))
                        val partIndex = cursor.getInt(cursor.getColumnIndex("partIndex"))
                        val bibleName = cursor.getString(cursor.getColumnIndex("bible_name"))
                        val col2 = cursor.getString(cursor.getColumnIndex("col2"))
                        val item = Verse(
                            verseNum,
                            verseText,
                            chapter,
                            true,
                            bookIndex,
                            partIndex,
                            bibleName,
                            col2
                        )
                        item.highlightColor = cursor.getInt(cursor.getColumnIndex("highlight"))
                        item.note = cursor.getString(cursor.getColumnIndex("note"))
                        item.titleCategory = cursor.getString(cursor.getColumnIndex("title"))
                        item.dateAdded = cursor.getString(cursor.getColumnIndex("time")).toLong()
                        val bible = App.ensureInitialized().findBible(item.bibleName)
                        // True only when a bible with this name is found and that bible is
                        // database-based; a bible name that cannot be found gives false.
                        item.iSyesBible = bible != null && bible.isDatabaseBased
                        // The col3 string is parsed into the verse's own highlights collection.
                        com.raltetra.bible.util.JavaUtils.parseHighlights(cursor.getString(cursor.getColumnIndex("col3")), item.highlights, true)
                        verses.add(item)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
        return verses
    }

    /**
     * Zero selected hides all four buttons. Exactly one shows delete, open, note and select-all.
     * Two or more keep delete and select-all but hide open and note, which each act on a single
     * verse.
     */
    private fun updateFabs() {
        if (adapter == null)
            return
        if (adapter!!.selectedCount > 0) {
            fab?.show()
            if (adapter!!.selectedCount == 1) {
                openFab?.show()
                noteFab?.show()
            } else {
                openFab?.hide()
                noteFab?.hide()
            }
            fabSelectAll?.show()
        } else {
            fab?.hide()
            openFab?.hide()
            noteFab?.hide()
            fabSelectAll?.hide()
        }
    }

    /**
     * The list is built in the background with the query active when loadVerses runs, and it
     * replaces the adapter's verses on the UI thread.
     */
    private fun reloadNotes() {
        doAsync {
            val list = loadVerses()
            uiThread {
                adapter?.setVerses(list)
            }
        }
    }

    fun getQuery(): String {
        return activeQuery
    }

    companion object

}
