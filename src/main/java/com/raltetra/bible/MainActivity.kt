package com.raltetra.bible

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.model.MainThread
import com.raltetra.bible.util.JavaUtils
import et.tigrinya.tigrigna.bible.R
import yuku.alkitab.util.Ari
import java.io.File
import java.util.concurrent.Executors

/**
 * The reading screen: the chapter at the reading position, previous and next chapter, the book and
 * chapter picker and the recently read chapters.
 */
class MainActivity : BaseActivity(), RecentListener {
    val navigator: BibleNavigator get() = App.instance.position
    val bible: Bible? get() = navigator.bible
    var verseAdapter: VerseAdapter2? = null
    lateinit var verseContainer: RecyclerView
    lateinit var verseLayoutManager: LinearLayoutManager
    private lateinit var chapterTitle: TextView
    private lateinit var picker: View
    private lateinit var bookAdapter: BookAdapter
    private lateinit var chapterAdapter: BookAdapter
    private var recentDialog: AlertDialog? = null
    /** What to show once the next chapter load is in the list. */
    private var pendingOpen: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.ensureInitialized()
        App.instance.navigation = this
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        verseContainer = findViewById(R.id.verse_container)
        verseLayoutManager = LinearLayoutManager(this)
        verseContainer.layoutManager = verseLayoutManager
        verseAdapter = VerseAdapter2(this, null)
        verseContainer.adapter = verseAdapter

        chapterTitle = findViewById(R.id.chapter_title)
        chapterTitle.setOnClickListener { showPicker(picker.visibility != View.VISIBLE) }
        findViewById<View>(R.id.prev_btn).setOnClickListener { navigator.previousVerse() }
        findViewById<View>(R.id.next_btn).setOnClickListener { navigator.nextVerse() }

        picker = findViewById(R.id.picker)
        bookAdapter = BookAdapter(navigator, true)
        chapterAdapter = BookAdapter(navigator, false)
        chapterAdapter.setOnItemSelectedListener(object : BookAdapter.OnItemSelectedListener {
            override fun onItemSelected(position: Int) {
                showPicker(false)
                onBibleChanged()
            }
        })
        findViewById<RecyclerView>(R.id.book_list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = bookAdapter
        }
        findViewById<RecyclerView>(R.id.chapter_grid).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 5)
            adapter = chapterAdapter
        }

        // Every chapter step (previous, next, a book picked) reloads the list.
        navigator.addListener { _, changed, _ -> if (changed) onBibleChanged() }
        navigator.pendingAction = { onBibleChanged() }
        openFrom(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        verseAdapter?.refresh(true, true)
    }

    override fun onDestroy() {
        verseAdapter?.dialog?.dismiss()
        recentDialog?.dismiss()
        navigator.clearCallbacks()
        super.onDestroy()
    }

    /** Shows the reading position, or the verse an opening intent asks for. */
    private fun openFrom(intent: Intent?) {
        val position = intent?.getBundleExtra(BUNDLE_EXTRA)?.getIntArray(positionKey())
        val verseNum = intent?.getStringExtra(VERSE_NUM_EXTRA)
        pendingOpen = when {
            verseNum != null -> OpenVerseByNameRunnable(verseNum, this)
            position != null && position.size > 3 -> OpenVerseIndexRunnable(position[3], this)
            else -> null
        }
        if (intent?.getBooleanExtra(openVerseKey(), false) == true && position != null) {
            openAt(position[0], position[1], position[2], pendingOpen)
        } else {
            onBibleChanged()
        }
    }

    /** Moves to a chapter, which the navigator's listener then loads, and shows [then] in it. */
    private fun openAt(part: Int, book: Int, chapter: Int, then: Runnable?) {
        pendingOpen = then
        navigator.setPosition(part, book, chapter)
        // The same chapter is not reloaded by the listener.
        if (pendingOpen != null) onBibleChanged()
    }

    /** Reloads the chapter at the reading position and records it as read. */
    fun onBibleChanged() {
        val then = pendingOpen
        pendingOpen = null
        val book = navigator.getBookAt(bible)
        supportActionBar?.title = bible?.name
        chapterTitle.text = "${book?.name ?: ""} ${navigator.subVerse}"
        App.instance.savePosition()
        addRecent()
        chapterLoader.execute {
            LoadVersesRunnable(this, then == null).run()
            then?.let { MainThread.post(it) }
        }
    }

    fun loadVerses(bible: Bible?): ArrayList<Verse> =
        if (bible == null) ArrayList() else loadVerses(bible, navigator)

    /** The chapter's verses of a store-backed bible. */
    fun loadVersesWithHeadings(bible: Bible?): ArrayList<Verse> {
        bible ?: return ArrayList()
        val book = navigator.getVerseIndex(bible)
        val count = navigator.getVerseData(bible)?.a() ?: 0
        if (count == 0) return ArrayList()
        val verses = ArrayList(loadVerseTexts(bible, navigator, Ari.encode(book, navigator.subVerse, 1),
            Ari.encode(book, navigator.subVerse, count), false))
        verses.forEachIndexed { i, verse -> verse.ari = Ari.encode(book, navigator.subVerse, i + 1) }
        loadHighlightsAndNotes(verses, this)
        return verses
    }

    /** Scrolls the verse list so that [position] stands just below the top, and flashes it. */
    fun displayVerse(position: Int, container: RecyclerView = verseContainer, adapter: VerseAdapter2? = verseAdapter,
                     smoothScroll: Boolean = false) {
        val count = adapter?.itemCount ?: return
        if (count == 0) return
        val target = position.coerceIn(0, count - 1)
        val manager = container.layoutManager as LinearLayoutManager
        if (smoothScroll) {
            manager.startSmoothScroll(HighlightSmoothScroller(this).apply { targetPosition = target })
        } else {
            manager.scrollToPositionWithOffset(target, DpUtils.dpToPx(resources, 32f))
        }
        adapter.setFlashPosition(target)
    }

    /** Opens the chapter of [ari] and shows its verse. */
    fun goToVerse(ari: Int) {
        val book = Ari.toBook(ari)
        openAt(book.getTestament(bible), book.toTestamentBookIndex(bible), Ari.toChapter(ari), OpenVerseIndexRunnable(Ari.toVerse(ari), this))
    }

    /** Opens a verse given by its book's name (or short name) in the current bible. */
    fun openVerse(bookName: String, bookLabel: String, chapter: Int, verse: Int) {
        val parts = bible?.parts ?: return
        for (part in parts) {
            val index = part.books.indexOfFirst { it.name == bookName }
                .takeIf { it >= 0 } ?: part.books.indexOfFirst { it.shortName == bookLabel }
            if (index >= 0) {
                openAt(part.position, index, chapter, OpenVerseIndexRunnable(verse, this))
                return
            }
        }
    }

    private fun showPicker(show: Boolean) {
        picker.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val parts = findViewById<LinearLayout>(R.id.part_bar)
        parts.removeAllViews()
        bible?.parts?.forEach { part ->
            parts.addView(Button(this).apply {
                text = part.name
                setOnClickListener { navigator.goToChapter(part.position); navigator.notifyListeners(changed = true, from = 0) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        bookAdapter.selectCurrent()
        chapterAdapter.selectCurrent()
    }

    private fun addRecent() {
        val bible = bible ?: return
        val book = navigator.getBookAt(bible) ?: return
        val recent = RecentData(bible.name, book.name, 0, navigator.subVerse, navigator.chapter, navigator.verse)
        App.instance.database.use {
            delete("recents", "bible_name = ? AND part_index = ? AND book_index = ? AND chapter = ?",
                arrayOf(bible.name, recent.partIndex.toString(), recent.bookIndex.toString(), recent.chapter.toString()))
            insert("recents", null, recent.toContentValues())
        }
    }

    private fun showRecents() {
        val recents = ArrayList<RecentData>()
        App.instance.database.use {
            query("recents", null, null, null, null, null, "id DESC", "20").use { c ->
                while (c.moveToNext()) recents.add(RecentData.fromCursor(c))
            }
        }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = RecentAdapter(this, recents).also { it.listener = this }
        recentDialog = AlertDialog.Builder(this).setTitle(R.string.recent).setView(list).show()
    }

    override fun onRecentClick(position: Int, data: RecentData) {
        recentDialog?.dismiss()
        App.instance.findBible(data.bibleName)?.let { navigator.bible = it }
        openAt(data.partIndex, data.bookIndex, data.chapter, ScrollToVerseRunnable(data.verseIndex, this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_books -> showPicker(picker.visibility != View.VISIBLE)
            R.id.action_recent -> showRecents()
            R.id.action_reading_plans -> startActivity(Intent(this, ReadingPlanActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        /** String extra: the number of the verse to show, e.g. "16". */
        const val VERSE_NUM_EXTRA = "extra.verse_num"
        private const val BUNDLE_EXTRA = "bundle"
        /** Loads chapters one after another, so the last one asked for is the one shown. */
        private val chapterLoader = Executors.newSingleThreadExecutor()

        /** Base folder of external bibles that have no folder of their own. */
        val bibleDir: File by lazy { File(App.instance.filesDir, "bibles") }

        /** Opens the reading screen at App.position. */
        fun newIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /** Key, in the "bundle" extra, of an int array: part, book, chapter and optionally verse. */
        fun positionKey(): String = "position"

        /** Boolean extra: open the position of the "bundle" extra. */
        fun openVerseKey(): String = "extra.open_verse"

        /** Makes a store-backed bible readable: builds and parses its book store once. */
        fun openBible(bible: Bible) {
            if (bible.bookStore == null) {
                bible.bookStore = JavaUtils.createBookStore(bible.source!!)
                BibleCacheHolder.parser.parse(bible, bible.bookStore)
            }
        }
    }
}
