/*
 * Runs the Bible reading screen: a RecyclerView of the current chapter's verses, a book and
 * chapter picker, a search panel with a Ge'ez keyboard, a selection bar of verse actions, a
 * recents dialog, a compare dialog and a chapter audio player. Every move goes through the shared
 * App.instance.position navigator. Its listener and the openers call onBibleChanged, which updates
 * the titles, records the chapter and queues a verse load on a single-thread executor. A Runnable
 * held in pendingOpen travels with that load and is posted to the main thread once the verses are
 * in, so a scroll or flash lands on the new chapter. Text size, font and compare list are read
 * from and written to App's SharedPreferences.
 */
package com.raltetra.bible

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.model.FormattedTextRenderer
import com.raltetra.bible.model.MainThread
import com.raltetra.bible.model.VersionDialogs
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.BibleScope
import com.raltetra.bible.util.BibleSearch
import com.raltetra.bible.util.GeezKeyboardView
import com.raltetra.bible.util.JavaUtils
import com.raltetra.bible.util.MatchMode
import com.raltetra.bible.util.SkinPresets
import com.raltetra.bible.util.applyHighlights
import com.raltetra.bible.widgets.MultiHighlightTextView
import dm.audiostreamer.AudioStreamingManager
import et.tigrinya.tigrigna.bible.R
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread
import yuku.alkitab.util.Ari
import java.io.File
import java.util.concurrent.Executors

/**
 * The reading screen: the chapter at the reading position, previous and next chapter, the book and
 * chapter picker and the recently read chapters.
 */
class MainActivity : BaseActivity(), RecentListener {
    /**
     * Each access reads App.instance.position afresh, so the screen follows whatever navigator and
     * bible App holds at that moment.
     */
    val navigator: BibleNavigator get() = App.instance.position
    val bible: Bible? get() = navigator.bible
    var verseAdapter: ChapterVerseAdapter? = null
    lateinit var verseContainer: RecyclerView
    lateinit var verseLayoutManager: LinearLayoutManager
    private lateinit var chapterTitle: TextView
    private lateinit var picker: View
    private lateinit var bookAdapter: BookAdapter
    private lateinit var chapterAdapter: BookAdapter
    private var recentDialog: AlertDialog? = null
    private lateinit var selectionBar: View
    /** The highlight palette of the selection bar and the range dialog (colour resources). */
    val highlightColors = intArrayOf(R.color.highlight_yellow, R.color.highlight_green, R.color.highlight_blue,
        R.color.highlight_pink, R.color.highlight_orange, R.color.highlight_purple)
    /** What to show once the next chapter load is in the list. */
    private var pendingOpen: Runnable? = null

    // Search panel: the query (with the Ge'ez keyboard), place, match mode, count and results.
    var searchAdapter: SearchResultAdapter? = null
    /**
     * Replaced at every search from the mode spinner's position; stays ANY until the first search.
     */
    var matchMode: MatchMode = MatchMode.ANY
    private lateinit var searchPanel: FrameLayout
    private lateinit var searchField: EditText
    private lateinit var searchCount: TextView
    private lateinit var searchPlace: Spinner
    /**
     * The places the spinner currently lists, in the same order, so spinner position i means
     * searchPlaces[i]; rebuilt each time the panel opens.
     */
    private var searchPlaces = listOf<BibleScope>()
    private lateinit var keyboard: GeezKeyboardView
    // Chapter audio: the player and the player bar's button.
    var audioStreamer: AudioStreamingManager? = null
    private lateinit var playPause: PlayPauseView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App must be ready before anything below reads App.instance.position through navigator.
        App.ensureInitialized()
        App.instance.navigation = this
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        verseContainer = findViewById(R.id.verse_container)
        verseLayoutManager = LinearLayoutManager(this)
        verseContainer.layoutManager = verseLayoutManager
        verseAdapter = ChapterVerseAdapter(this, null)
        verseContainer.adapter = verseAdapter
        // The bar's change listener and buttons act on this adapter, so it has to exist before the
        // bar is bound.
        bindSelectionBar(verseAdapter!!)
        // A Strong's number in a verse's panel opens the Strong's screen on it.
        verseAdapter!!.setLinkCallback { tag ->
            startActivity(Intent(this, StrongsActivity::class.java).putExtra(StrongsActivity.getExtraKey(), tag))
        }
        bindTitleAction(verseAdapter!!)

        chapterTitle = findViewById(R.id.chapter_title)
        // A tap on the title toggles the picker: it is shown when hidden and hidden when shown.
        chapterTitle.setOnClickListener { showPicker(picker.visibility != View.VISIBLE) }
        // Previous and next only move the navigator; the listener added below then reloads the
        // list.
        findViewById<View>(R.id.prev_btn).setOnClickListener { navigator.previousChapter() }
        findViewById<View>(R.id.next_btn).setOnClickListener { navigator.nextChapter() }

        picker = findViewById(R.id.picker)
        // Books and chapters use the same adapter class over the same navigator; only the flag
        // differs.
        bookAdapter = BookAdapter(navigator, true)
        chapterAdapter = BookAdapter(navigator, false)
        // Picking a chapter closes the picker and reloads at once rather than waiting for a
        // navigator notification.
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
            // Chapter numbers are laid out five to a row.
            layoutManager = GridLayoutManager(this@MainActivity, 5)
            adapter = chapterAdapter
        }

        // Every chapter step (previous, next, a book picked) reloads the list.
        navigator.addListener { _, changed, _ -> if (changed) onBibleChanged() }
        // Whatever the navigator runs as its pending action reloads the chapter as well.
        navigator.pendingAction = { onBibleChanged() }
        setUpSearch()
        setUpPlayerBar()
        // The starting intent may ask for a position or a verse; without either, the current
        // position simply loads.
        openFrom(intent)
        // Must follow setUpSearch, because selectSkin themes the keyboard, a lateinit created
        // there that would throw if read earlier.
        selectSkin(App.skin)
        applyTextStyle()
        adManager = AdManager(this, "", AD_MOB_UNIT_ID, FACEBOOK_PLACEMENT_ID, 2, 0L).also { it.preload() }
        // Compare works on the first selected verse only and then drops the selection.
        findViewById<View>(R.id.selection_compare).setOnClickListener {
            verseAdapter?.getFirstSelectedVerse()?.let { showCompare(it) }
            verseAdapter?.clearSelection()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stored so that later reads of the activity's intent see this one and not the intent that
        // first started the screen.
        setIntent(intent)
        openFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        // The verse list is refreshed every time the screen comes back to the front.
        verseAdapter?.refresh(true, true)
    }

    override fun onDestroy() {
        // Open dialogs are dismissed and the navigator's callbacks cleared before the activity
        // goes, so nothing keeps calling into this destroyed screen.
        verseAdapter?.dialog?.dismiss()
        recentDialog?.dismiss()
        keyboard.release()
        compareDialog?.dismiss()
        adManager?.release()
        navigator.clearCallbacks()
        super.onDestroy()
    }

    /** Shows the reading position, or the verse an opening intent asks for. */
    private fun openFrom(intent: Intent?) {
        // The array holds part, book, chapter and an optional fourth entry; for example
        // intArrayOf(0, 5, 3, 16) asks for part 0, book 5, chapter 3 and verse index 16.
        val position = intent?.getBundleExtra(BUNDLE_EXTRA)?.getIntArray(positionKey())
        val verseNum = intent?.getStringExtra(VERSE_NUM_EXTRA)
        // A verse-number string wins over the array's fourth entry; with neither, no verse step
        // follows the load.
        pendingOpen = when {
            verseNum != null -> OpenVerseByNameRunnable(verseNum, this)
            position != null && position.size > 3 -> OpenVerseIndexRunnable(position[3], this)
            else -> null
        }
        // The position is moved to only when the boolean extra is true and the array is present;
        // otherwise the current chapter loads, still carrying pendingOpen.
        if (intent?.getBooleanExtra(openVerseKey(), false) == true && position != null) {
            openAt(position[0], position[1], position[2], pendingOpen)
        } else {
            onBibleChanged()
        }
    }

    /** Moves to a chapter, which the navigator's listener then loads, and shows [then] in it. */
    private fun openAt(part: Int, book: Int, chapter: Int, then: Runnable?) {
        // Set before moving, so a load that the navigator's listener starts during setPosition
        // picks it up.
        pendingOpen = then
        // If that listener already ran onBibleChanged, that run took and cleared pendingOpen, so
        // the check below loads only when no load happened; with a null runnable and no chapter
        // change, nothing loads.
        navigator.setPosition(part, book, chapter)
        // The same chapter is not reloaded by the listener.
        if (pendingOpen != null) onBibleChanged()
    }

    /** Reloads the chapter at the reading position and records it as read. */
    fun onBibleChanged() {
        // Taken and cleared first, so the runnable runs after this load only and never again after
        // a later one.
        val then = pendingOpen
        pendingOpen = null
        // A selection refers to rows of the old list, so it is dropped before the new chapter
        // comes in.
        verseAdapter?.clearSelection()
        val book = navigator.getBookAt(bible)
        supportActionBar?.title = bible?.name
        // Book name, a space and the chapter number, e.g. "Genesis 1"; without a book only " 1" is
        // shown.
        chapterTitle.text = "${book?.name ?: ""} ${navigator.chapter}"
        // The position is saved and the chapter recorded on every load, including reloads of the
        // same chapter.
        App.instance.savePosition()
        addRecent()
        adManager?.showIfReady()
        // The single-thread executor runs loads one at a time in the order asked, and the
        // follow-up is posted only after its own load has finished.
        chapterLoader.execute {
            LoadVersesRunnable(this, then == null).run()
            then?.let { MainThread.post(it) }
        }
    }

    /**
     * No bible yields an empty list; otherwise the shared loader reads at the navigator's
     * position.
     */
    fun loadVerses(bible: Bible?): ArrayList<Verse> =
        if (bible == null) ArrayList() else loadVerses(bible, navigator)

    /** The chapter's verses of a store-backed bible. */
    fun loadVersesWithHeadings(bible: Bible?): ArrayList<Verse> {
        bible ?: return ArrayList()
        // The aris below are built from the navigator's absolute book index, not the index within
        // a part.
        val book = navigator.getAbsoluteBookIndex(bible)
        val count = navigator.getVerseData(bible)?.verseCount ?: 0
        // With no verse data the count is 0 and an empty list returns without reading any range.
        if (count == 0) return ArrayList()
        // The whole chapter is read as one range from verse 1 to the last; a 31-verse chapter
        // reads Ari.encode(b, c, 1) through Ari.encode(b, c, 31).
        val verses = ArrayList(loadVerseTexts(bible, navigator, Ari.encode(book, navigator.chapter, 1),
            Ari.encode(book, navigator.chapter, count), false))
        // Each verse's ari is set from its list position, index 0 becoming verse 1, so numbering
        // follows the order the texts came back in.
        verses.forEachIndexed { i, verse -> verse.ari = Ari.encode(book, navigator.chapter, i + 1) }
        // Runs after the aris are set, so it works with the final ones.
        loadHighlightsAndNotes(verses, this)
        return verses
    }

    /** Scrolls the verse list so that [position] stands just below the top, and flashes it. */
    fun displayVerse(position: Int, container: RecyclerView = verseContainer, adapter: ChapterVerseAdapter? = verseAdapter,
                     smoothScroll: Boolean = false) {
        // A missing adapter or an empty list leaves the view untouched.
        val count = adapter?.itemCount ?: return
        if (count == 0) return
        // The position is clamped to a real row: 40 with 31 rows becomes 30, and -1 becomes 0.
        val target = position.coerceIn(0, count - 1)
        val manager = container.layoutManager as LinearLayoutManager
        if (smoothScroll) {
            manager.startSmoothScroll(HighlightSmoothScroller(this).apply { targetPosition = target })
        } else {
            // The row lands 32 dp below the top instead of flush with it.
            manager.scrollToPositionWithOffset(target, DpUtils.dpToPx(resources, 32f))
        }
        // The flash is set for both scroll paths.
        adapter.setFlashPosition(target)
    }

    /** Opens the chapter of [ari] and shows its verse. */
    fun goToVerse(ari: Int) {
        // The ari's book is turned into a testament and an index within it, both measured against
        // the current bible.
        val book = Ari.toBook(ari)
        openAt(book.getTestament(bible), book.toTestamentBookIndex(bible), Ari.toChapter(ari), OpenVerseIndexRunnable(Ari.toVerse(ari), this))
    }

    /** Opens a verse given by its book's name (or short name) in the current bible. */
    fun openVerse(bookName: String, bookLabel: String, chapter: Int, verse: Int) {
        val parts = bible?.parts ?: return
        for (part in parts) {
            // An exact name is tried first, and the short name only when that part has no such
            // name; parts are searched in order, the first match wins, and no match anywhere does
            // nothing.
            val index = part.books.indexOfFirst { it.name == bookName }
                .takeIf { it >= 0 } ?: part.books.indexOfFirst { it.shortName == bookLabel }
            if (index >= 0) {
                openAt(part.position, index, chapter, OpenVerseIndexRunnable(verse, this))
                return
            }
        }
    }

    /** The bar shown while verses are selected: one view and one click handler per action. */
    private fun bindSelectionBar(adapter: ChapterVerseAdapter) {
        selectionBar = findViewById(R.id.selection_bar)
        val count = findViewById<TextView>(R.id.selection_count)
        adapter.addChangeListener {
            // The bar is shown while at least one verse is selected and hidden otherwise.
            selectionBar.visibility = if (adapter.selectedCount > 0) View.VISIBLE else View.GONE
            count.text = getString(R.string.selection_count, adapter.selectedCount)
        }
        findViewById<View>(R.id.selection_copy).setOnClickListener {
            // The clip carries the bible's name as its label and the adapter's share text as its
            // content.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(bible?.name, adapter.buildShareText(navigator, bible!!)))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
            adapter.clearSelection()
        }
        findViewById<View>(R.id.selection_share).setOnClickListener {
            share(adapter.buildShareText(navigator, bible!!))
            adapter.clearSelection()
        }
        findViewById<View>(R.id.selection_note).setOnClickListener {
            // The note screen reads the verse from App, so it is stored there before the selection
            // is cleared and the screen started.
            App.instance.currentVerse = adapter.getFirstSelectedVerse()
            adapter.clearSelection()
            startActivity(Intent(this, NoteActivity::class.java))
        }
        findViewById<View>(R.id.selection_image).setOnClickListener {
            // The image screen likewise reads the verse from App's selectedVerse field.
            App.instance.selectedVerse = adapter.getFirstSelectedVerse()
            adapter.clearSelection()
            startActivity(Intent(this, ImageCreaterActivity::class.java))
        }
        // The selected verses' highlights are loaded off the main thread.
        findViewById<View>(R.id.selection_ranges).setOnClickListener { doAsync(LoadHighlightedVersesAction(adapter, this)) }
        // One circle per palette colour, then 0, which clears the highlight.
        val circles = findViewById<LinearLayout>(R.id.highlight_colors)
        // Resource ids are turned into colour ints here, so each circle passes the real colour;
        // six palette colours plus 0 give seven circles.
        for (color in highlightColors.map { ContextCompat.getColor(this, it) } + 0) {
            circles.addView(ColorCircleView(this, null).apply {
                setColor(color)
                setOnClickListener { adapter.applyHighlightToSelection(color) }
            })
        }
    }

    /**
     * The range highlight dialog of one selected verse: its text with the ranges, a chip per range
     * and colour circles that add the selected words as a range. Save stores them, Cancel restores them.
     */
    fun addHighlightedVerse(verse: Verse) {
        val view = layoutInflater.inflate(R.layout.dialog_highlight_ranges, null)
        val textView = view.findViewById<MultiHighlightTextView>(R.id.highlight_text)
        val title = view.findViewById<TextView>(R.id.highlight_title)
        // The text as the row shows it, so that ranges index the same characters there.
        val text = FormattedTextRenderer.render(verse.verse, true, null, verse.ari, null, null, verse, -1).toString()
        textView.text = text
        applyHighlights(textView, verse, false, title, null, 15f)
        // The chips and colour circles are filled on a background thread after the dialog content
        // exists.
        doAsync(HighlightChipsPopulator(this, verse, view.findViewById(R.id.highlight_chips), textView, title, text,
            view.findViewById(R.id.highlight_circles)))
        // Cancel receives a copy of the highlight list and the colour taken before the dialog
        // opens, so changes made inside it can be put back; Save receives the verse and the list's
        // adapter.
        MaterialDialog.Builder(this).customView(view, true).positiveText(R.string.save).negativeText(R.string.cancel)
            .onPositive(SaveHighlightsCallback(verse, verseAdapter))
            .onNegative(ReplaceHighlightsCallback(verse, ArrayList(verse.highlights), verse.highlightColor))
            .show()
    }

    fun showNote(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    override fun onBackPressed() {
        // Back first clears a selection and only leaves the screen when nothing is selected or
        // there is no adapter.
        if (verseAdapter?.selectedCount ?: 0 > 0) verseAdapter?.clearSelection() else super.onBackPressed()
    }

    private fun showPicker(show: Boolean) {
        picker.visibility = if (show) View.VISIBLE else View.GONE
        // Hiding needs no rebuild, so it stops here.
        if (!show) return
        val parts = findViewById<LinearLayout>(R.id.part_bar)
        // The part buttons are rebuilt on each showing from the current bible's parts.
        parts.removeAllViews()
        bible?.parts?.forEach { part ->
            parts.addView(Button(this).apply {
                text = part.name
                // The notification with changed true reaches the listener added in onCreate, which
                // reloads the chapter.
                setOnClickListener { navigator.goToPart(part.position); navigator.notifyListeners(changed = true, from = 0) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // The current book and chapter rows are marked each time the picker opens.
        bookAdapter.selectCurrent()
        chapterAdapter.selectCurrent()
    }

    private fun addRecent() {
        val bible = bible ?: return
        val book = navigator.getBookAt(bible) ?: return
        // The verse index is stored as 0, so a recent entry reopens at the first verse.
        val recent = RecentData(bible.name, book.name, 0, navigator.chapter, navigator.partIndex, navigator.bookIndex)
        App.instance.database.use {
            // Deleting the same bible, part, book and chapter before inserting keeps one row per
            // chapter, and the new row gets the newest id.
            delete("recents", "bible_name = ? AND part_index = ? AND book_index = ? AND chapter = ?",
                arrayOf(bible.name, recent.partIndex.toString(), recent.bookIndex.toString(), recent.chapter.toString()))
            insert("recents", null, recent.toContentValues())
        }
    }

    private fun showRecents() {
        val recents = ArrayList<RecentData>()
        App.instance.database.use {
            // The 20 rows with the highest ids, newest first.
            query("recents", null, null, null, null, null, "id DESC", "20").use { c ->
                while (c.moveToNext()) recents.add(RecentData.fromCursor(c))
            }
        }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = RecentAdapter(this, recents).also { it.listener = this }
        // Kept so that a click and onDestroy can dismiss it.
        recentDialog = AlertDialog.Builder(this).setTitle(R.string.recent).setView(list).show()
    }

    override fun onRecentClick(position: Int, data: RecentData) {
        recentDialog?.dismiss()
        // If no loaded bible has that name, the current bible stays and only the stored part, book
        // and chapter are opened.
        App.instance.findBible(data.bibleName)?.let { navigator.bible = it }
        openAt(data.partIndex, data.bookIndex, data.chapter, ScrollToVerseRunnable(data.verseIndex, this))
    }

    private fun setUpSearch() {
        searchPanel = findViewById(R.id.search_panel)
        searchField = findViewById(R.id.search_field)
        searchCount = findViewById(R.id.search_count)
        searchPlace = findViewById(R.id.search_place)
        // Tapping a result opens its chapter at that verse.
        searchAdapter = SearchResultAdapter(this, ArrayList()).apply { addListener { openSearchResult(it) } }
        findViewById<RecyclerView>(R.id.search_results).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = searchAdapter
        }
        findViewById<View>(R.id.search_btn).setOnClickListener { startSearch(searchField.text.toString()) }
        // Any editor action starts the search and is reported as handled.
        searchField.setOnEditorActionListener { _, _, _ -> startSearch(searchField.text.toString()); true }
        keyboard = GeezKeyboardView(this)
        (keyboard.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
        // Added last, so it sits above the panel's other views, anchored to the bottom.
        searchPanel.addView(keyboard)
        keyboard.attach(searchField, getString(R.string.search_hint), true)
    }

    private fun showSearch(show: Boolean) {
        searchPanel.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        // The apocrypha is offered only where the bible has a third part.
        searchPlaces = BibleScope.values().filter { it != BibleScope.APOCRYPHA || (bible?.parts?.size ?: 0) > 2 }
        val names = resources.getStringArray(R.array.search_places)
        // Names are looked up by ordinal, so R.array.search_places must follow the declaration
        // order of BibleScope.
        searchPlace.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, searchPlaces.map { names[it.ordinal] })
        // ALL is never filtered out, so it is always found and selected by default.
        searchPlace.setSelection(searchPlaces.indexOf(BibleScope.ALL))
        searchField.requestFocus()
    }

    /** Lists the Strong's entry, the references and the verses that [query] finds. */
    fun startSearch(query: String) {
        // Cleared before the empty check, so an empty query leaves an empty list and a blank
        // count.
        searchAdapter!!.clearVerses()
        searchCount.text = ""
        keyboard.hide()
        // The Ge'ez keyboard is hidden directly and the system keyboard through a posted runnable
        // on the field.
        searchField.post(HideKeyboardRunnable(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager, searchField))
        val q = query.trim()
        if (q.isEmpty()) return
        // The spinner position indexes MatchMode.values(), so the spinner entries must follow the
        // enum's order.
        matchMode = MatchMode.values()[findViewById<Spinner>(R.id.search_mode).selectedItemPosition]
        // Indexed into the list the spinner was built from, not into BibleScope.values().
        val place = searchPlaces[searchPlace.selectedItemPosition]
        val smart = findViewById<CheckBox>(R.id.smart_search).isChecked
        // The three searches run one after another on a background thread: Strong's and reference
        // hits reach the list through listeners first, and the count is set from the verse
        // search's result on the UI thread.
        doAsync {
            BibleSearch.searchStrongs(q, SearchVerseListener(this@MainActivity, q))
            BibleSearch.searchReference(navigator, q, SearchVerseListener(this@MainActivity, q))
            val result = BibleSearch.searchVerses(this@MainActivity, navigator, q, place, matchMode,
                SearchCountListener(this@MainActivity, q, searchCount), false, smart)
            uiThread { searchCount.text = getString(R.string.search_found, result.result.size) }
        }
    }

    /** Opens the chapter of a search result at its verse. */
    private fun openSearchResult(verse: Verse) {
        showSearch(false)
        // The result's verse number string is handed to the chapter load, which opens that verse.
        openAt(verse.partIndex, verse.bookIndex, verse.chapter, OpenVerseByNameRunnable(verse.verseNum, this))
    }

    /** The selected verses waiting for the title that TitleActivity's pick mode returns. */
    private var titleVerses: List<Verse> = emptyList()
    /**
     * Request code matched again in onActivityResult.
     */
    private val chooseTitleRequest = 1100

    /** The selection bar's "add to title" action: pick a title, then the verses are added to it. */
    private fun bindTitleAction(adapter: ChapterVerseAdapter) {
        findViewById<View>(R.id.selection_title).setOnClickListener {
            val selected = adapter.selectedSet
            // The selection's keys are row positions; positions with no verse are dropped.
            titleVerses = (0 until selected.size()).mapNotNull { adapter.getVerse(selected.keyAt(it)) }
            adapter.clearSelection()
            startActivityForResult(Intent(this, TitleActivity::class.java).setAction(TitleActivity.chooseTitleAction),
                chooseTitleRequest)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing intent or extra gives -1, which getOrNull turns into null, so nothing is
        // added.
        val title = App.instance.titles.getOrNull(data?.getIntExtra(TitleActivity.titleSelectionResult, -1) ?: -1)
        if (requestCode == chooseTitleRequest && resultCode == RESULT_OK && title != null) {
            // The verses kept before the title screen opened are appended to the chosen title and
            // saved.
            title.verses.addAll(titleVerses)
            App.instance.saveTitle(title, null, true)
        }
        if (requestCode == VersionDialogs.fileRequestCode && resultCode == RESULT_OK && data != null) {
            // A file picked for VersionDialogs' request is imported by its path.
            FileChooserActivity.getResult(data).filePath?.let { VersionsActivity.importFile(this, it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The menu toggles the picker and the search panel, and opens the other screens.
            R.id.action_books -> showPicker(picker.visibility != View.VISIBLE)
            R.id.action_recent -> showRecents()
            R.id.action_backup -> startActivity(Intent(this, BackupActivity::class.java))
            R.id.action_search -> showSearch(searchPanel.visibility != View.VISIBLE)
            R.id.action_version -> showVersions()
            R.id.action_versions -> startActivity(VersionsActivity.createIntent())
            R.id.action_settings -> SettingsBottomSheet(settingsListener).show(supportFragmentManager, "settings")
            R.id.action_about -> startActivity(Intent(this, About::class.java))
            R.id.action_titles -> startActivity(Intent(this, TitleActivity::class.java))
            R.id.action_notes -> startActivity(Intent(this, NoteVieweActivity::class.java))
            R.id.action_audio -> startActivity(Intent(this, AudioDownloadActivity::class.java))
            R.id.action_reading_plans -> startActivity(Intent(this, ReadingPlanActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Versions, compare, settings and skins, ads.
    val preferences: SharedPreferences get() = App.instance.preferences
    /**
     * One editor is created lazily and reused; every put on it is followed by apply.
     */
    val preferencesEditor: SharedPreferences.Editor by lazy { preferences.edit() }
    private var compareDialog: AlertDialog? = null
    private var adManager: AdManager? = null

    /** The version list; a picked bible is read at the same chapter. */
    private fun showVersions() {
        // A picked bible keeps the navigator's part, book and chapter and is then reloaded there.
        VersionDialogs.showVersionList(this, false, bible?.name) { picked ->
            navigator.bible = picked
            onBibleChanged()
        }
    }

    /** Shows [verse] in each bible of the compare list; "add" adds a bible, a row's × removes it. */
    fun showCompare(verse: Verse) {
        // Names are stored joined by "@@": "A@@B" gives [A, B], and an unset or empty value gives
        // [""], whose empty entry is removed, leaving no rows.
        val list = ArrayList(preferences.getString(App.comparingBiblesPrefKey, "")!!.split("@@"))
        list.removeAll(EmptyStringPredicate.EMPTY_FILTER)
        val view = layoutInflater.inflate(R.layout.compare_dialog, null)
        val layout = view.findViewById<LinearLayout>(R.id.compare_rows)
        // Names with no loaded bible are skipped.
        for (name in list) App.instance.findBible(name)?.let { addBibleRow(it, list, layout, verse.ari, layoutInflater) }
        // The same list and layout go to the add listener as to each row, so additions and
        // removals change one shared list.
        view.findViewById<View>(R.id.add_bible).setOnClickListener(AddBibleClickListener(this, list, layout, verse.ari, layoutInflater))
        compareDialog = AlertDialog.Builder(this).setTitle(DpUtils.verseLabel(verse)).setView(view).show()
    }

    /** Adds to [layout] the row of [bible]'s verse at [ari] in the chapter being read. */
    fun addBibleRow(bible: Bible, list: MutableList<String>, layout: LinearLayout, ari: Int, inflater: LayoutInflater) {
        // A bible with no reference text at the current position gets no row.
        navigator.getReferenceText(bible) ?: return
        // No verse at that ari in the bible also means no row.
        val verse = getVerseByAri(ari, bible, navigator, true) ?: return
        val row = inflater.inflate(R.layout.compare_row, layout, false)
        row.findViewById<TextView>(R.id.compare_name).text = bible.name
        row.findViewById<TextView>(R.id.compare_text).text = verse.verse
        row.findViewById<View>(R.id.compare_remove).setOnClickListener(RemoveBibleClickListener(row, verse, this, ari, inflater, layout, list))
        // The row is added by a posted runnable, not at this point.
        layout.post(AddViewRunnable(row, this, ari, inflater, layout, list))
    }

    /** Makes [skin] the current skin and colours the reading screen with it. */
    fun selectSkin(skin: BookItem) {
        App.skin = skin
        verseContainer.setBackgroundResource(skin.bgRes)
        keyboard.applyTheme(skin)
        // A skin with bar1 set to 0 colours the toolbar with its bg value instead of a resource.
        findViewById<Toolbar>(R.id.toolbar).apply { if (skin.bar1 != 0) setBackgroundResource(skin.bar1) else setBackgroundColor(skin.bg) }
    }

    /** The stored text size and font of the verse list. */
    private fun applyTextStyle() {
        val font = App.instance.currentFontName
        // Text size falls back to 18 when none is stored; a typeface is passed only when a font
        // name is stored.
        verseAdapter?.updateStyle(preferences.getFloat(TEXT_SIZE_KEY, 18f), font?.let { App.instance.getTypeface(it) })
    }

    private val settingsListener = object : SettingsBottomSheet.SettingsListener {
        override fun onViewBound(view: View, sheet: SettingsBottomSheet) {
            val skins = LinkedHashMap<String, BookItem>()
            SkinPresets.addSkins(skins, this@MainActivity)
            val skinList = view.findViewById<LinearLayout>(R.id.skin_list)
            // Each skin item is 72 dp wide and fills the list's height.
            val params = LinearLayout.LayoutParams(DpUtils.dpToPx(resources, 72f), LinearLayout.LayoutParams.MATCH_PARENT)
            // Each action is built and invoked at once to add its skin to the list.
            for (skin in skins.values) AddBookItemAction(this@MainActivity, skin, sheet, skinList, params)()
            view.findViewById<View>(R.id.text_smaller).setOnClickListener { changeTextSize(-2f) }
            view.findViewById<View>(R.id.text_larger).setOnClickListener { changeTextSize(2f) }
            val fontList = view.findViewById<LinearLayout>(R.id.font_list)
            for (font in FONTS) fontList.addView(Button(this@MainActivity).apply {
                text = font
                typeface = App.instance.getTypeface(font)
                setOnClickListener {
                    preferencesEditor.putString(App.FONT_PREF_KEY, font).apply()
                    verseAdapter?.updateStyle(newTypeface = App.instance.getTypeface(font))
                }
            })
            view.findViewById<CompoundButton>(R.id.cross_references).apply {
                isChecked = App.inlineNoteOn
                // The current chapter is reloaded on the same executor, so it queues behind any
                // load already running.
                setOnCheckedChangeListener { _, on -> App.inlineNoteOn = on; chapterLoader.execute(LoadVersesRunnable(this@MainActivity, false)) }
            }
        }

        override fun onDismiss() {}
    }

    private fun changeTextSize(step: Float) {
        // The size moves by 2 within 10 to 40: 38 plus 2 gives 40, 40 plus 2 stays 40, 10 minus 2
        // stays 10.
        val size = ((verseAdapter?.fontSize ?: 18f) + step).coerceIn(10f, 40f)
        preferencesEditor.putFloat(TEXT_SIZE_KEY, size).apply()
        verseAdapter?.updateStyle(newTextSize = size)
    }

    /** The player bar: play/pause, the chapter steps follow a playing chapter, the audio status of the book. */
    private fun setUpPlayerBar() {
        audioStreamer = AudioStreamingManager.getInstance(this)
        playPause = findViewById(R.id.play_pause)
        playPause.setOnClickListener {
            // While playing, a tap pauses; otherwise autoplay is set and the media list rebuilt
            // before the chapter plays.
            if (audioStreamer?.isPlaying() == true) {
                audioStreamer?.onPause()
                playPause.animateToPlay()
            } else {
                navigator.autoPlay = true
                navigator.rebuildMedia()
                playChapter()
            }
        }
        findViewById<View>(R.id.download_audio).setOnClickListener {
            startActivity(Intent(this, AudioDownloadActivity::class.java))
        }
        // When the navigator finishes loading a book, the audio status is refreshed through the
        // verse list's queue.
        navigator.bookLoadedCallback = { verseContainer.post(DownloadStatusRunnable(this)) }
        // A second navigator listener: a chapter change while audio plays starts the new chapter.
        navigator.addListener { _, changed, _ -> if (changed && audioStreamer?.isPlaying() == true) playChapter() }
    }

    /** Plays the chapter at the reading position and shows whether it streams or plays offline. */
    private fun playChapter() {
        // Chapter 1 plays mediaList[0]; with no media for the chapter nothing plays and the button
        // stays as it was.
        val media = navigator.mediaList.getOrNull(navigator.chapter - 1) ?: return
        // The whole list is handed over before the chapter's item is played.
        audioStreamer?.setMediaList(navigator.mediaList)
        audioStreamer?.onPlay(media)
        playPause.animateToPause()
        verseContainer.post(DownloadStatusRunnable(this))
    }

    companion object {
        /**
         * Preference key read in applyTextStyle and written in changeTextSize.
         */
        private const val TEXT_SIZE_KEY = "text_size"
        /** The font families the settings offer. */
        private val FONTS = listOf("serif", "sans-serif", "monospace")
        /** Placeholders: the tree holds no ad ids. */
        private const val AD_MOB_UNIT_ID = "admob-interstitial-unit"
        private const val FACEBOOK_PLACEMENT_ID = "facebook-interstitial-placement"

        /** String extra: the number of the verse to show, e.g. "16". */
        const val VERSE_NUM_EXTRA = "extra.verse_num"
        /**
         * Name of the Bundle extra that holds the position array under positionKey().
         */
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
            // Only the first call builds and parses; later calls find a store and return at once.
            if (bible.bookStore == null) {
                // The store is assigned before parsing, since parse receives it.
                bible.bookStore = JavaUtils.createBookStore(bible.source!!)
                BibleCacheHolder.parser.parse(bible, bible.bookStore)
            }
        }
    }
}
