package com.raltetra.bible

import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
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
import com.raltetra.bible.util.GeezKeyboardView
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest {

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
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        }
        val field = activity.findViewById<EditText>(R.id.search_field)
        field.setText(query)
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
        val span = text.getSpans(0, text.length, BackgroundColorSpan::class.java).single()
        assertEquals("firmament", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
    }

    @Test
    fun thePlaceLimitsTheHits() {
        val activity = openSearch()
        assertEquals(16, hits(activity, "water"))
        assertEquals(14, hits(activity, "water", "Old Testament"))
        assertEquals(2, hits(activity, "water", "New Testament"))
        assertEquals(10, hits(activity, "water", "Current book"))
        assertTrue(headers(activity).all { it.startsWith("Genesis") })
    }

    @Test
    fun wholeWordsAndExactPhraseFindFewerThanAnyWord() {
        val activity = openSearch()
        assertEquals(29, hits(activity, "light day"))
        assertEquals(3, hits(activity, "light day", mode = "Whole words"))
        assertEquals(1, hits(activity, "light day", mode = "Exact phrase"))
        assertEquals("Genesis  1:5", headers(activity).single())
    }

    @Test
    fun smartSearchKeepsTheHitsSpelledAsTyped() {
        val folder = File(App.instance.filesDir, "ext")
        File(folder, "kjv/ot/Genesis").apply { mkdirs() }.resolve("Genesis1.txt").writeText("1 \u1230\u120b\u121d\n\n2 \u1220\u120b\u121d")
        App.instance.findBible("kjv")!!.apply { metadata.isExternal = true; file = folder }
        val activity = openSearch()
        activity.findViewById<CheckBox>(R.id.smart_search).isChecked = true
        search(activity, "\u1230\u120b\u121d", "Current book")
        assertEquals(listOf("Genesis  1:1", "Genesis  1:2"), headers(activity))
    }

    @Test
    fun theStrongsBibleIsSearchedAndShownWithoutItsNumbers() {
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
        fun press(label: String) {
            val key = buttons(keyboard).first { it.visibility == View.VISIBLE && it.text.toString() == label }
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        }
        press("\u1230")          // the letter key
        assertEquals("\u1230", field.text.toString())
        press("\u1235")          // one of its forms, which replaces it
        press(" _____ ")         // space
        press("\u1208")
        assertEquals("\u1235 \u1208", field.text.toString())
        press("\u2190")          // backspace
        assertEquals("\u1235 ", field.text.toString())
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
