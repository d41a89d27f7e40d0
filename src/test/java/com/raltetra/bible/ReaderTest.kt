/*
 * Checks the reading screen under Robolectric on a fixed 411 by 891 dp screen: first start,
 * chapter stepping, the book and chapter picker, opening at a verse, recreation and the recent
 * list. Each test launches MainActivity, acts through clicks or menu items, then calls
 * waitForLoads before reading views, because a chapter is shown only after the loader finishes.
 * Some tests set App.instance.position first so that the screen opens on a chosen chapter.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReaderTest {
    /**
     * A getter, so each use reads App.instance anew.
     */
    private val app get() = App.instance

    /**
     * setup runs create, start and resume. Tests that need recreate or newIntent keep the returned
     * controller.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { waitForLoads() }

    private fun start(intent: Intent? = null): MainActivity = launch(intent).get()

    /** Lets the chapter loader finish and the main thread show its result. */
    private fun waitForLoads() {
        // Twenty rounds of 30 ms real sleep let the loader thread run, and 200 ms of looper time
        // each let its posted result show. In all that is about 600 ms real and 4 s simulated.
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun title(activity: MainActivity) = activity.findViewById<TextView>(R.id.chapter_title).text.toString()

    /**
     * Flattens a view tree depth-first into the text of every TextView, so a row can be matched by
     * any label it holds.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads only rows already laid out, so index 0 is the first attached row.
     */
    private fun rows(activity: MainActivity) = (0 until activity.verseContainer.childCount)
        .map { activity.verseContainer.getChildAt(it).findViewById<TextView>(R.id.verseText).text.toString() }

    /**
     * first throws when no laid-out row holds the text, which fails the test.
     */
    private fun click(list: RecyclerView, text: String) {
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }.performClick()
        waitForLoads()
    }

    /** The list has scrolled away from its top and shows the row of [verseNum] whole. */
    private fun assertScrolledTo(activity: MainActivity, verseNum: String) {
        val manager = activity.verseContainer.layoutManager as LinearLayoutManager
        // This is the adapter position of the verse, not its number, because headings take rows.
        // In the first test, row 0 holds the heading and row 1 holds verse 1.
        val row = activity.verseAdapter!!.findVerseIndex(verseNum)
        assertTrue(manager.findFirstVisibleItemPosition() > 0)
        assertTrue(row in manager.findFirstCompletelyVisibleItemPosition()..manager.findLastCompletelyVisibleItemPosition())
    }

    @Test
    fun startShowsTheFirstChapterWithNumbers() {
        val activity = start()
        assertEquals("Genesis 1", title(activity))
        assertEquals("King James Version", activity.supportActionBar!!.title)
        val rows = rows(activity)
        // Row 0 is the section heading; trim drops a character the heading may carry at either
        // end.
        assertEquals("The Creation", rows[0].trim('\u200B'))
        assertTrue(rows[1], rows[1].startsWith("1 In the beginning"))
        assertEquals("1", activity.verseContainer.getChildAt(1).findViewById<TextView>(R.id.flow_text).text.toString())
    }

    @Test
    fun nextAndPreviousStepAcrossTheEndOfABook() {
        // Set before launch so the screen opens on Genesis 3, from which next is expected to reach
        // Exodus 1.
        app.position.setPosition(0, 0, 3)
        val activity = start()
        activity.findViewById<View>(R.id.next_btn).performClick()
        waitForLoads()
        assertEquals("Exodus 1", title(activity))
        assertTrue(rows(activity)[0].startsWith("1 Now these are the names"))
        activity.findViewById<View>(R.id.prev_btn).performClick()
        waitForLoads()
        assertEquals("Genesis 3", title(activity))
        assertTrue(rows(activity)[0].startsWith("1 Now the serpent"))
    }

    @Test
    fun picksABookAndAChapter() {
        val activity = start()
        activity.findViewById<View>(R.id.chapter_title).performClick()
        waitForLoads()
        val parts = activity.findViewById<ViewGroup>(R.id.part_bar)
        (0 until parts.childCount).map { parts.getChildAt(it) }.first { texts(it) == listOf("New Testament") }.performClick()
        waitForLoads()
        // A book tap is expected to open its chapter 1 while the picker stays up, since book_list
        // is tapped again next. A chapter cell then hides it.
        click(activity.findViewById(R.id.book_list), "Mark")
        assertEquals("Mark 1", title(activity))
        click(activity.findViewById(R.id.book_list), "Matthew")
        click(activity.findViewById(R.id.chapter_grid), "2")
        assertEquals("Matthew 2", title(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.picker).visibility)
        assertTrue(rows(activity)[0].startsWith("1 Now when Jesus was born"))
    }

    @Test
    fun opensAtAGivenVerse() {
        app.position.setPosition(0, 0, 2)
        val controller = launch(MainActivity.newIntent(app).putExtra(MainActivity.VERSE_NUM_EXTRA, "20"))
        val activity = controller.get()
        assertEquals("Genesis 2", title(activity))
        assertScrolledTo(activity, "20")

        // newIntent delivers this intent to the running activity. With the open-verse flag set,
        // the array is expected to bring up Matthew 2 scrolled to verse 10.
        val bundle = Bundle().apply { putIntArray(MainActivity.positionKey(), intArrayOf(1, 0, 2, 10)) }
        controller.newIntent(MainActivity.newIntent(app).putExtra(MainActivity.openVerseKey(), true).putExtra("bundle", bundle))
        waitForLoads()
        assertEquals("Matthew 2", title(activity))
        assertScrolledTo(activity, "10")
    }

    @Test
    fun theSettingsSheetIsClosedWhenTheScreenIsRecreated() {
        val controller = launch()
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings)
        waitForLoads()
        // recreate rebuilds the activity, so controller.get() is read again afterwards.
        controller.recreate()
        waitForLoads()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("settings"))
        assertEquals("Genesis 1", title(controller.get()))
    }

    @Test
    fun recentListReopensAChapterRead() {
        val activity = start()
        activity.findViewById<View>(R.id.next_btn).performClick()
        waitForLoads()
        shadowOf(activity).clickMenuItem(R.id.action_recent)
        waitForLoads()
        // The recent list sits in a dialog, so its RecyclerView is searched in the dialog window's
        // decor view. Entries are expected newest first.
        val recycler = (ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup).findRecycler()!!
        assertEquals(listOf("Genesis 2  [ King James Version]", "Genesis 1  [ King James Version]"), texts(recycler))
        click(recycler, "Genesis 1  [ King James Version]")
        assertEquals("Genesis 1", title(activity))
    }

    /**
     * Searches depth-first and returns the first RecyclerView met, or null if there is none.
     */
    private fun ViewGroup.findRecycler(): RecyclerView? = (0 until childCount).map { getChildAt(it) }.firstNotNullOfOrNull {
        it as? RecyclerView ?: (it as? ViewGroup)?.findRecycler()
    }
}
