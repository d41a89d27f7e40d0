/*
 * Checks the Strong's concordance screen under Robolectric: lookup of a number, the description
 * and its links, the verses grouped by book, the verse panel, back navigation, sharing, copying
 * and bad input. Tests start StrongsActivity and enter a number through type, which fills the
 * field, taps search and waits. They then read the title, the description spans and the laid-out
 * rows of the occurrence list. One test holds App.instance.strongsDB to force two searches to
 * overlap in a set order.
 */
package com.raltetra.bible

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StrongsTest {

    private fun start(intent: Intent? = null): StrongsActivity =
        Robolectric.buildActivity(StrongsActivity::class.java, intent).setup().get().also { waitForLoads() }

    /** Lets the concordance's background query finish and the main thread show it. */
    private fun waitForLoads() {
        // This is half the rounds of the reading tests: about 300 ms real and 2 s of looper time.
        repeat(10) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun type(activity: StrongsActivity, number: String) {
        activity.findViewById<EditText>(R.id.strongs_num_et).setText(number)
        activity.findViewById<View>(R.id.searchBtn).performClick()
        waitForLoads()
    }

    private fun title(activity: StrongsActivity) = activity.findViewById<TextView>(R.id.main_title).text.toString()

    private fun description(activity: StrongsActivity) = activity.findViewById<TextView>(R.id.maindescription).text

    /**
     * VerseClickSpan spans mark the linked numbers in the description. The cast fails if the text
     * is not Spanned.
     */
    private fun links(activity: StrongsActivity): List<VerseClickSpan> {
        val text = description(activity) as Spanned
        return text.getSpans(0, text.length, VerseClickSpan::class.java).toList()
    }

    private fun rows(activity: StrongsActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.strongs_occurance_rv)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            (row.findViewById<TextView>(R.id.list_item_genre_name) ?: row.findViewById(R.id.book_and_chapter)).text.toString()
        }
    }

    private fun clickRow(activity: StrongsActivity, label: String) {
        val list = activity.findViewById<RecyclerView>(R.id.strongs_occurance_rv)
        // Finds the row by its label among the laid-out rows, so the label must be on screen.
        list.getChildAt(rows(activity).indexOf(label)).performClick()
        waitForLoads()
    }

    @Test
    fun typedNumberShowsTitleAndDescriptionWithLinks() {
        val activity = start()
        type(activity, "H430")
        assertEquals("H430", activity.supportActionBar!!.title.toString())
        assertTrue(title(activity).contains("Hebrew: אֱלֹהִים"))
        assertTrue(title(activity).contains("Transliteration: 'elohiym"))
        assertTrue(description(activity).contains("KJV usage:"))
        assertTrue(description(activity).contains("Translation: God, gods."))
        val text = description(activity) as Spanned
        // The description is expected to carry exactly one cross reference.
        assertEquals(listOf("H433"), links(activity).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        // Digits alone are looked up as Greek, with a note saying so.
        type(activity, "3056")
        // Digits alone get a G prefix, so 3056 looks up G3056.
        assertEquals("G3056", activity.supportActionBar!!.title.toString())
        assertTrue(title(activity).contains("only numbers"))
        assertTrue(title(activity).contains("Greek: λόγος"))
    }

    @Test
    fun aOneCharacterNumberInADescriptionIsLinkedOnce() {
        // Built on a side thread, so that a build that never ends fails the test instead of hanging it.
        var built: Spanned? = null
        val build = Thread { built = StrongsActivity.buildDescription("Compare <strong>5</strong>; <b>father</b>.", "#3366CC", null) }
        // A daemon thread does not keep the JVM alive, so a stuck build is left behind once join
        // gives up after 10 s.
        build.isDaemon = true
        build.start()
        build.join(10000)
        assertTrue("the description is still being built", !build.isAlive)
        val text = built!!
        val links = text.getSpans(0, text.length, VerseClickSpan::class.java)
        // The number inside the strong tag must carry exactly one link, and the bold word none.
        assertEquals(listOf("5"), links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
    }

    @Test
    fun concordanceGroupsVersesByBookAndShowsATappedVerse() {
        val activity = start()
        type(activity, "G2424")
        // Books start collapsed. Tapping a header toggles its verses in under it while other books
        // keep their state, as the lists after each tap show.
        assertEquals(listOf("Matthew", "Mark"), rows(activity))
        clickRow(activity, "Matthew")
        assertEquals(listOf("Matthew", "Matthew 1:1", "Matthew 1:18", "Mark"), rows(activity))
        clickRow(activity, "Mark")
        assertEquals(listOf("Matthew", "Matthew 1:1", "Matthew 1:18", "Mark", "Mark 1:1", "Mark 1:45"), rows(activity))
        clickRow(activity, "Matthew")
        assertEquals(listOf("Matthew", "Mark", "Mark 1:1", "Mark 1:45"), rows(activity))

        // Tapping a verse row opens the panel with that verse's text, and close hides it again.
        clickRow(activity, "Mark 1:1")
        val panel = activity.findViewById<View>(R.id.occ_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Mark 1:1", panel.findViewById<TextView>(R.id.book_and_chapter).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.occ_verse).text.contains("The beginning of the gospel of Jesus Christ"))
        activity.findViewById<View>(R.id.close_btn).performClick()
        assertEquals(View.GONE, panel.visibility)

        // A number that no verse uses leaves the list empty.
        type(activity, "G3004")
        assertEquals(emptyList<String>(), rows(activity))
    }

    @Test
    fun aSearchRightAfterOneWithoutVersesStillListsItsVerses() {
        val activity = start()
        // Starts a search for a number with no verses without waiting. The real one-second sleep
        // then lets its background work run while its main-thread result is still queued.
        activity.findViewById<EditText>(R.id.strongs_num_et).setText("G3004")
        activity.findViewById<View>(R.id.searchBtn).performClick()
        Thread.sleep(1000)
        // The database is held so that the second search's query waits until the first search has
        // hidden the progress bar on the main thread.
        synchronized(App.instance.strongsDB) { type(activity, "G2424") }
        // This wait, after the lock is released, lets the second search post its rows.
        waitForLoads()
        assertEquals(listOf("Matthew", "Mark"), rows(activity))
    }

    @Test
    fun aTappedOccurrenceShowsItsVerseOnTheStrongsBible() {
        // Set before start so the panel shows verse text from the Strong's-tagged bible, which
        // must read as plain words.
        App.instance.position.bible = App.instance.findBible("kjvs")
        val activity = start()
        type(activity, "H430")
        clickRow(activity, "Genesis")
        clickRow(activity, "Genesis 1:1")
        assertTrue(activity.findViewById<TextView>(R.id.occ_verse).text.contains("In the beginning God created the heaven and the earth."))
    }

    @Test
    fun linkedNumberOpensItsEntryAndBackReturns() {
        val activity = start()
        type(activity, "G3056")
        // Calls the span's onClick directly with the description view, as a tap on the link would.
        links(activity).single().onClick(activity.findViewById(R.id.maindescription))
        waitForLoads()
        assertEquals("G3004", activity.supportActionBar!!.title.toString())
        assertTrue(title(activity).contains("lego"))

        // Each back returns to the entry shown before. Once none is left, back finishes the
        // activity.
        activity.onBackPressed()
        waitForLoads()
        assertEquals("G3056", activity.supportActionBar!!.title.toString())
        assertTrue(title(activity).contains("logos"))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesTheOccurrencePanelFirst() {
        val activity = start()
        type(activity, "G2424")
        clickRow(activity, "Matthew")
        clickRow(activity, "Matthew 1:1")
        // With the panel open, back is expected to close it and keep the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.occ_panel).visibility)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun numberFromTheReadingScreenShowsItsEntry() {
        // The number arrives in angle brackets, and the screen is expected to show it as G2316.
        val intent = Intent(App.instance, StrongsActivity::class.java).putExtra(StrongsActivity.getExtraKey(), "<G2316>")
        val activity = start(intent)
        assertEquals("G2316", activity.supportActionBar!!.title.toString())
        assertTrue(title(activity).contains("theos"))
    }

    @Test
    fun shareAndCopyTheEntry() {
        val activity = start()
        type(activity, "H1254")
        shadowOf(activity).clickMenuItem(R.id.action_share)
        // Share starts a chooser. The text to share sits in the chooser's wrapped EXTRA_INTENT,
        // led by the bracketed number and a line break.
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.startsWith("<H1254>\n"))
        assertTrue(shared.contains("bara'") && shared.contains("to create"))

        shadowOf(activity).clickMenuItem(R.id.action_copy)
        // The copy is read back from the clipboard service, so copying must place text there.
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString()
        assertTrue(clip.contains("bara'") && clip.contains("to create"))
    }

    @Test
    fun unknownOrMalformedNumberShowsNotFound() {
        val activity = start()
        type(activity, "G99999")
        // An unknown number of the right form gives "No Match Found." and an empty list, while
        // input that is not a number gives "Invalid Request."
        assertEquals("No Match Found.", title(activity))
        assertTrue(description(activity).contains("Try an other keyword"))
        assertEquals(emptyList<String>(), rows(activity))

        type(activity, "abc")
        assertEquals("Invalid Request.", title(activity))
    }
}
