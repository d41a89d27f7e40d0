/*
 * Checks the search panel of the reading screen and the helpers behind it. The UI tests start
 * MainActivity and open the panel from the menu, then call search. It picks the place and mode
 * spinner items by label, types the query and fires the search action. Results are read from the
 * laid-out rows of the result list and from the count label. Some tests first change
 * App.instance's bibles, pointing one at files on disk or at a custom book store, or adding a
 * book. The last tests call SearchTextUtils and BibleSearch directly with a collecting
 * VerseListener.
 */
package com.raltetra.bible

import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.SparseBooleanArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltetra.bible.util.BibleSearch
import com.raltetra.bible.util.GeezKeyboardView
import com.raltetra.bible.util.SearchEngine
import com.raltetra.bible.util.SearchTextUtils
import com.raltetra.bible.util.VerseListener
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import yuku.alkitab.model.BibleBookStore
import yuku.alkitab.model.SingleChapterVerses

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest {

    /**
     * Twenty rounds of 30 ms real sleep and 200 ms of looper time, so background work can finish
     * and its posted results run.
     */
    private fun idle() {
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    /** The reading screen with the search panel opened from the menu. */
    private fun openSearch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(activity).clickMenuItem(R.id.action_search)
        return activity
    }

    /** Chooses a place and a match mode by their labels, types the query and presses search on the keyboard. */
    private fun search(activity: MainActivity, query: String, place: String = "Whole bible", mode: String = "Any word") {
        for ((id, label) in listOf(R.id.search_place to place, R.id.search_mode to mode)) {
            val spinner = activity.findViewById<Spinner>(id)
            // first throws if no item equals the label, so a renamed spinner entry fails the test
            // here.
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        }
        val field = activity.findViewById<EditText>(R.id.search_field)
        field.setText(query)
        // Calls onEditorAction as the soft keyboard's search key would, which reaches the field's
        // editor action listener.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    private fun count(activity: MainActivity) = activity.findViewById<TextView>(R.id.search_count).text.toString()

    private fun results(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.search_results)

    private fun headers(activity: MainActivity): List<String> = results(activity).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.chapter_text).text.toString() }
    }

    private fun hits(activity: MainActivity, query: String, place: String = "Whole bible", mode: String = "Any word"): Int {
        search(activity, query, place, mode)
        // Also checks that the count label agrees with the adapter's item count, so every hits
        // call tests both.
        return activity.searchAdapter!!.itemCount.also { assertEquals("Found: $it verses", count(activity)) }
    }

    @Test
    fun aWordIsFoundInEveryVerseThatHoldsItAndHighlighted() {
        val activity = openSearch()
        search(activity, "firmament")
        assertEquals("Found: 7 verses", count(activity))
        assertEquals(7, activity.searchAdapter!!.itemCount)
        assertEquals("Genesis  1:6", headers(activity)[0])
        val text = results(activity).getChildAt(0).findViewById<TextView>(R.id.verseText).text as Spanned
        // single requires exactly one highlight span in the first result, and its text must be the
        // searched word.
        val span = text.getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        assertEquals("firmament", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
    }

    @Test
    fun thePlaceLimitsTheHits() {
        val activity = openSearch()
        // 14 Old Testament hits plus 2 New Testament hits make the 16 for the whole bible. The
        // current book, Genesis here, holds 10.
        assertEquals(16, hits(activity, "water"))
        assertEquals(14, hits(activity, "water", "Old Testament"))
        assertEquals(2, hits(activity, "water", "New Testament"))
        assertEquals(10, hits(activity, "water", "Current book"))
        assertTrue(headers(activity).all { it.startsWith("Genesis") })
    }

    @Test
    fun wholeWordsAndExactPhraseFindFewerThanAnyWord() {
        val activity = openSearch()
        // Each mode is expected to narrow the one before it.
        assertEquals(29, hits(activity, "light day"))
        assertEquals(3, hits(activity, "light day", mode = "Whole words"))
        assertEquals(1, hits(activity, "light day", mode = "Exact phrase"))
        assertEquals("Genesis  1:5", headers(activity).single())
    }

    @Test
    fun smartSearchKeepsTheHitsSpelledAsTyped() {
        val folder = File(App.instance.filesDir, "ext")
        // Writes a one-chapter file in which verse 1 holds the typed word and verse 2 a spelling
        // that differs only in its first character. Each verse is led by its number, and a blank
        // line separates the verses.
        File(folder, "kjv/ot/Genesis").apply { mkdirs() }.resolve("Genesis1.txt").writeText("1 \u1230\u120b\u121d\n\n2 \u1220\u120b\u121d")
        // Marking kjv as external with this folder is expected to make searches read the file
        // above.
        App.instance.findBible("kjv")!!.apply { metadata.isExternal = true; file = folder }
        val activity = openSearch()
        activity.findViewById<CheckBox>(R.id.smart_search).isChecked = true
        search(activity, "\u1230\u120b\u121d", "Current book")
        // With smart search on, both spellings are expected to match.
        assertEquals(listOf("Genesis  1:1", "Genesis  1:2"), headers(activity))
    }

    @Test
    fun theStrongsBibleIsSearchedAndShownWithoutItsNumbers() {
        // Set before launch so the search runs on the Strong's-tagged bible. The verse text must
        // then contain the phrase with no numbers between its words.
        App.instance.position.bible = App.instance.findBible("kjvs")
        val activity = openSearch()
        assertEquals(3, hits(activity, "Jesus Christ", mode = "Exact phrase"))
        assertTrue(results(activity).getChildAt(0).findViewById<TextView>(R.id.verseText).text.contains("of Jesus Christ, the son of David"))
    }

    @Test
    fun aReferenceGivesItsChapterAndVerse() {
        val activity = openSearch()
        search(activity, "Mark 1:9")
        val row = results(activity).getChildAt(0)
        // A book, chapter and verse query is expected to give one row that offers to open the
        // chapter, with the verse number in brackets.
        assertEquals("Open chapter", row.findViewById<TextView>(R.id.chapter_text).text.toString())
        assertEquals("Mark 1 : [9]", row.findViewById<TextView>(R.id.verseText).text.toString())
    }

    @Test
    fun tappingAResultOpensItsChapterAtTheVerse() {
        val activity = openSearch()
        search(activity, "Moses")
        val list = results(activity)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.chapter_text).text == "Exodus  2:14" }.performClick()
        idle()
        // A tap is expected to close the panel and open Exodus 2. The list should be moved from
        // its top until verse 14's row is fully on screen.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_panel).visibility)
        assertEquals("Exodus 2", activity.findViewById<TextView>(R.id.chapter_title).text.toString())
        val manager = activity.verseContainer.layoutManager as LinearLayoutManager
        val row = activity.verseAdapter!!.findVerseIndex("14")
        assertTrue(manager.findFirstVisibleItemPosition() > 0)
        assertTrue(row in manager.findFirstCompletelyVisibleItemPosition()..manager.findLastCompletelyVisibleItemPosition())
    }

    @Test
    fun anEmptyQueryOrOneWithoutHitsShowsAnEmptyList() {
        val activity = openSearch()
        search(activity, "firmament")
        // A blank query after a real one must empty the list and clear the count label. A query
        // with no hits shows a zero count instead.
        search(activity, "   ")
        assertEquals(0, activity.searchAdapter!!.itemCount)
        assertEquals("", count(activity))
        search(activity, "zebedeezz")
        assertEquals(0, activity.searchAdapter!!.itemCount)
        assertEquals("Found: 0 verses", count(activity))
    }

    @Test
    fun theGeezKeyboardTypesLettersAndTheirForms() {
        val activity = openSearch()
        val field = activity.findViewById<EditText>(R.id.search_field)
        idle()
        val keyboard = (activity.findViewById<ViewGroup>(R.id.search_panel).getChildAt(1)) as GeezKeyboardView
        assertEquals(View.VISIBLE, keyboard.visibility)
        press(keyboard, "\u1230")          // the letter key
        assertEquals("\u1230", field.text.toString())
        press(keyboard, "\u1235")          // one of its forms, which replaces it
        press(keyboard, " _____ ")         // space
        press(keyboard, "\u1208")
        assertEquals("\u1235 \u1208", field.text.toString())
        press(keyboard, "\u2190")          // backspace
        assertEquals("\u1235 ", field.text.toString())
    }

    @Test
    fun theGeezKeyboardTypesDigitsDeletesSelectionsAndTypesFormsAtTheStart() {
        val activity = openSearch()
        val field = activity.findViewById<EditText>(R.id.search_field)
        idle()
        val keyboard = (activity.findViewById<ViewGroup>(R.id.search_panel).getChildAt(1)) as GeezKeyboardView
        press(keyboard, "\u1230")
        press(keyboard, "0")          // the digit key
        press(keyboard, "3")          // one of its digits, typed after the letter
        // The digit key is expected to show its digits as keys, and a chosen digit goes after the
        // letter instead of replacing it.
        assertEquals("\u12303", field.text.toString())
        // Selects characters 1 up to 2, the digit alone.
        field.setSelection(1, 2)
        press(keyboard, "\u2190")     // backspace deletes just the selection
        assertEquals("\u1230", field.text.toString())
        press(keyboard, "\u1230")
        // With the caret at 0, the form chosen for the letter just typed is expected to go at the
        // start. The letter is left as it is, giving three characters.
        field.setSelection(0)
        press(keyboard, "\u1234")     // a form chosen at the start is typed there
        assertEquals("\u1234\u1230\u1230", field.text.toString())
    }

    @Test
    fun theGeezKeyboardServesOnlyTheFieldItIsAttachedTo() {
        val activity = openSearch()
        idle()
        val panel = activity.findViewById<ViewGroup>(R.id.search_panel)
        val keyboard = panel.getChildAt(1) as GeezKeyboardView
        var touches = 0
        // An EditText that counts calls to its own onTouchEvent, which shows whether the attached
        // keyboard still lets the field receive its touches.
        val other = object : EditText(activity) {
            override fun onTouchEvent(event: MotionEvent?): Boolean = super.onTouchEvent(event).also { touches++ }
        }
        panel.addView(other)
        keyboard.attach(other, null, true)
        other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(1, touches)
        idle()

        keyboard.hide()
        // After hide, a touch on the search field, which is no longer attached, must not bring the
        // keyboard back.
        activity.findViewById<EditText>(R.id.search_field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle()
        assertEquals(View.GONE, keyboard.visibility)

        // Detached but still shown, the keyboard types nowhere.
        keyboard.attach(null, null, false)
        keyboard.visibility = View.VISIBLE
        press(keyboard, "\u1230")
        press(keyboard, "\u1235")
        assertEquals("", other.text.toString())
    }

    @Test
    fun eachTermGetsOnlyItsOwnVariants() {
        val variants = SearchTextUtils.expandAllVariants(arrayOf("\u1230\u120b", "\u1208\u1200"))
        assertTrue(variants.contains("\u1220\u120b") && variants.contains("\u1208\u1210"))
        // Each variant must keep the second character of the first term or the first character of
        // the second. So no variant mixes changes to both terms; joinToString lists them all if it
        // fails.
        assertTrue(variants.joinToString(), variants.all { it[1] == '\u120b' || it[0] == '\u1208' })
    }

    @Test
    fun aBookChapterWithoutItsFileIsSkipped() {
        // Replaces the first book of the first part with a new Book. The search is expected to
        // pass over chapters that have no file and still report 7 hits.
        App.instance.findBible("kjv")!!.parts[0].books[0] = Book("Genesis", "Gen", 4, 0)
        assertEquals(7, hits(openSearch(), "firmament"))
    }

    @Test
    fun aStoreBibleCountsItsHitsInAnyCaseAndAsAPhrase() {
        val text = "And God said, Let there be light: and God saw the light"
        // A store that holds one verse for chapter 1 and null for every other chapter.
        // loadVerseText returns the same text for any verse.
        val store = object : BibleBookStore("") {
            override fun getVerses(book: yuku.alkitab.model.Book, chapter: Int) = if (chapter == 1) SingleChapterVerses(listOf(text)) else null
            override fun loadVerseText(book: yuku.alkitab.model.Book, chapter: Int, verse: Int) = text
        }
        store.books.add(yuku.alkitab.model.Book().apply { name = "Genesis"; shortName = "Gen"; bookId = 0 })
        // Points kjv at this store. The book filter below limits each query to book id 0.
        val navigator = BibleNavigator(App.instance.findBible("kjv")!!.apply { bookStore = store }, 0, 0, 1)
        // The 2 for lowercase god matches the two capitalised God in the text, and the quoted
        // phrase appears there once.
        for ((query, count) in listOf("god" to 2, "\"the light\"" to 1)) {
            val q = SearchEngine.Query().apply { query_string = query; bookFilter = SparseBooleanArray().apply { put(0, true) } }
            assertEquals(query, count, BibleSearch.runQuery(navigator, q, collect(ArrayList())).count)
        }
    }

    @Test
    fun aReferenceToANumberedBookGivesThatBook() {
        val bible = App.instance.findBible("kjv")!!
        // Adds a book whose name starts with a digit, so the reference must not read that digit as
        // the chapter.
        bible.parts[1].books.add(Book("1 John", "1 John", 5, 2))
        val found = ArrayList<Verse>()
        BibleSearch.searchReference(BibleNavigator(bible, 0, 0, 1), "1 John 2:3", collect(found))
        assertEquals(listOf("1 John 2 : 3"), found.map { "${it.verse} : ${it.verseNum}" })
    }

    /**
     * A listener that appends each reported verse to found, so direct BibleSearch calls can be
     * checked without the UI.
     */
    private fun collect(found: ArrayList<Verse>) = object : VerseListener {
        override fun onVerseSelected(verse: Verse) { found.add(verse) }
    }

    private fun press(keyboard: GeezKeyboardView, label: String) {
        // Presses only a visible key with the exact label. first throws when none is shown,
        // failing the test.
        val key = buttons(keyboard).first { it.visibility == View.VISIBLE && it.text.toString() == label }
        // The key gets only ACTION_DOWN with no ACTION_UP, so this relies on keys acting on touch
        // down, not on click.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
