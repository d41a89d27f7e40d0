/*
 * Robolectric tests drive the title list, the title viewer and the highlights and notes list
 * through their real views, then check the App state, the JSON files under filesDir/titles and the
 * highlights table. Each test builds its own data from verses of the kjv Genesis 1 with savedTitle
 * or storeInDatabase. It starts an activity, clicks rows, buttons or menu items, and drains the
 * main looper after each step so background loads finish before the asserts. Other screens are
 * never launched: the test reads their intents from the activity shadow and feeds results back
 * with receiveResult.
 */
package com.raltetra.bible

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * The qualifiers fix the screen at 411 by 891 dp, so every run lays out the same rows and the
 * getChildAt indices the tests use point at the same verses or titles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TitlesTest {
    /**
     * This is a getter, not a stored value, so each use reads App.instance at that moment;
     * Robolectric builds a new application for every test.
     */
    private val app get() = App.instance
    @Before
    fun setUp() = clearFileProviderRoots()

    /**
     * The chapter loads lazily, on the first savedTitle or storeInDatabase call, after the test's
     * App exists. The !! fails the test at once if the kjv Bible is missing. The Verse objects are
     * shared within one test, so a note or colour set by storeInDatabase stays on them for any
     * later use in that test.
     */
    private val genesis1 by lazy { app.findBible("kjv")!!.let { loadVerses(it, BibleNavigator(it, 0, 0, 1)) } }

    /**
     * Each of the 10 rounds sleeps for real time so background threads can post their results. It
     * then advances the main looper by 200 ms of fake time, which runs those posts and any delayed
     * tasks. Together that is about 300 ms of wall time and 2 s of looper time.
     */
    private fun waitForLoads() {
        repeat(10) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    /**
     * With a null intent Robolectric supplies a default one. setup() runs the activity through
     * create, start and resume to a visible state before the wait.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { waitForLoads() }

    /**
     * Walks the tree depth first in child order. Every TextView gives its text (an EditText counts
     * as one), and any other leaf gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only rows the RecyclerView has attached are read, not the whole adapter. Each row's texts
     * are joined with spaces, so a new title row reads like "Light Verses: 0 …".
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        waitForLoads()
    }

    /** Types [text] into the latest dialog's field and presses its positive button. */
    private fun answerDialog(text: String) {
        // The cast fails if the latest dialog is missing or is not a platform AlertDialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForLoads()
    }

    /**
     * Returns the first EditText found depth first, or null when the tree has none; answerDialog's
     * !! turns that null into a failure.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /**
     * filter keeps genesis1's order, not the order of verseNums, so passing "3", "1" still stores
     * verse 1 first. A verse number that is not in the chapter is dropped without any error.
     */
    private fun savedTitle(name: String, vararg verseNums: String) = Title().apply {
        title = name
        verses.addAll(genesis1.filter { it.verseNum in verseNums })
        app.saveTitle(this, null, true)
    }

    /**
     * Builds the path the tests expect for each title: the name is used as given, so "Light" maps
     * to titles/Light.json under filesDir.
     */
    private fun fileOf(name: String) = File(app.filesDir, "titles/$name.json")

    /**
     * The extra is the title's index in app.titles, which is -1 if the title is not in the list.
     */
    private fun openViewer(title: Title): TitleViewer =
        start(TitleViewer::class.java, Intent().putExtra(TitleViewer.getTitleExtraKey(), app.titles.indexOf(title)))

    private fun notesRecycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.notesRecycler)

    @Test
    fun addTitleFromTheDialogPutsItFirstAndSavesIt() {
        // An existing title is needed so the test can show that the new one goes ahead of it
        // rather than after.
        savedTitle("Creation", "1")
        val activity = start(TitleActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.add_new_title)
        answerDialog("Light")

        assertEquals("Light", app.titles[0].title)
        assertTrue(fileOf("Light").readText().contains("\"title\":\"Light\""))
        val list = activity.findViewById<RecyclerView>(R.id.titleRecycler)
        // The failure message prints every row, because the assert needs the new title's row to be
        // at the top and to show zero verses.
        assertTrue(rows(list).toString(), rows(list)[0].startsWith("Light Verses: 0"))

        // A second add with an empty name must leave the list as it was: only the two named
        // titles, in the same order.
        shadowOf(activity).clickMenuItem(R.id.add_new_title)
        answerDialog("")
        assertEquals(listOf("Light", "Creation"), app.titles.map { it.title })
    }

    @Test
    fun titleRowOpensTheViewerAndSharesItsFileThroughTheProvider() {
        savedTitle("Creation", "1", "3")
        val activity = start(TitleActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.titleRecycler)
        list.getChildAt(0).performClick()
        val viewerIntent = shadowOf(activity).nextStartedActivity
        assertEquals(TitleViewer::class.java.name, viewerIntent.component!!.className)
        assertEquals(0, viewerIntent.getIntExtra(TitleViewer.getTitleExtraKey(), -1))

        // Sharing starts a chooser, and the SEND intent is inside it as EXTRA_INTENT.
        list.getChildAt(0).findViewById<View>(R.id.share).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reading the content URI goes through FileProvider. This is why setUp clears its cached
        // roots: stale roots from an earlier test would point at that test's folders.
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("Creation"))
    }

    @Test
    fun pickModeReturnsTheChosenTitle() {
        savedTitle("Creation", "1")
        savedTitle("Light", "3")
        // The choose action puts the list into pick mode: a row tap returns a result instead of
        // opening the viewer.
        val controller = Robolectric.buildActivity(TitleActivity::class.java,
            Intent(TitleActivity.chooseTitleAction)).setup()
        waitForLoads()
        val activity = controller.get()
        activity.findViewById<RecyclerView>(R.id.titleRecycler).getChildAt(1).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result is the tapped row's position, so tapping child 1 gives index 1.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra(TitleActivity.titleSelectionResult, -1))
    }

    @Test
    fun selectionBarAddsTheSelectedVersesToThePickedTitle() {
        val title = savedTitle("Creation", "1")
        // start() already waits once; this second wait gives the chapter load more time before
        // adapter position 3 is looked up.
        val activity = start(MainActivity::class.java).also { waitForLoads() }
        activity.verseContainer.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        click(activity, R.id.selection_title)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TitleActivity.chooseTitleAction, pick.intent.action)
        // Index 0 is the only saved title. The picked verse is appended after the title's existing
        // verse 1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(TitleActivity.titleSelectionResult, 0))
        assertEquals(listOf("1", "3"), title.verses.map { it.verseNum })
        assertTrue(fileOf("Creation").readText().contains("Let there be light"))
    }

    @Test
    fun viewerShowsVersesDeletesOneAndOpensOrNotesAnother() {
        val title = savedTitle("Creation", "1", "3", "5")
        val activity = openViewer(title)
        val list = notesRecycler(activity)
        // One row per saved verse, in chapter order: 1, 3, 5.
        assertEquals(3, list.childCount)
        assertTrue(rows(list)[1], rows(list)[1].contains("And God said, Let there be light"))
        assertEquals("Creation", activity.supportActionBar!!.title)

        // Select all, drop one from the selection, and select all again.
        list.getChildAt(0).performClick()
        // The first tap on row 0 selected it; this press selects every row. The tap on row 2 then
        // unselects one row, and pressing again brings the count back to 3, not 4, so no row is
        // counted twice.
        click(activity, R.id.fabSelectAll)
        list.getChildAt(2).performClick()
        click(activity, R.id.fabSelectAll)
        assertEquals(3, (list.adapter as VerseAdapter).selectedCount)
        // The test relies on this third press clearing the selection. Afterwards only verse 3,
        // tapped next, is deleted, which leaves 1 and 5.
        click(activity, R.id.fabSelectAll)

        list.getChildAt(1).performClick()
        click(activity, R.id.fab)
        assertEquals(listOf("1", "5"), title.verses.map { it.verseNum })
        // Deleting a verse also rewrites the title's file, so verse 3's text is gone from it.
        assertFalse(fileOf("Creation").readText().contains("Let there be light"))

        // After the delete, row 1 holds verse 5.
        list.getChildAt(1).performClick()
        app.position.setPosition(1, 0, 1)
        click(activity, R.id.open)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("5", open.getStringExtra(MainActivity.VERSE_NUM_EXTRA))
        assertEquals(Triple(0, 0, 1), app.position.run { Triple(partIndex, bookIndex, chapter) })

        click(activity, R.id.noteFab)
        val note = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NoteActivity::class.java.name, note.intent.component!!.className)
        // The note screen is opened with extraNoSave, and the verse under it becomes
        // app.currentVerse.
        assertTrue(note.intent.getBooleanExtra(NoteActivity.extraNoSave, false))
        assertEquals("5", app.currentVerse!!.verseNum)
        // The note is set directly on app.currentVerse. Only the RESULT_OK that follows is
        // expected to write it into the title's file.
        app.currentVerse!!.note = "light and dark"
        shadowOf(activity).receiveResult(note.intent, Activity.RESULT_OK, null)
        assertTrue(fileOf("Creation").readText().contains("light and dark"))
    }

    @Test
    fun viewerRenamesAndDeletesTheTitle() {
        val title = savedTitle("Creation", "1")
        val activity = openViewer(title)
        shadowOf(activity).clickMenuItem(R.id.rename_title)
        answerDialog("Beginning")
        // Renaming moves the file, so the old name's file is gone and the new one exists.
        assertFalse(fileOf("Creation").exists())
        assertTrue(fileOf("Beginning").exists())
        assertEquals("Beginning", activity.supportActionBar!!.title)

        // Deleting removes the file and the list entry, then closes the viewer.
        shadowOf(activity).clickMenuItem(R.id.delete_title)
        assertFalse(fileOf("Beginning").exists())
        assertFalse(app.titles.contains(title))
        assertTrue(activity.isFinishing)
    }

    /**
     * Changes the shared genesis1 Verse and writes it to the highlights table through
     * updateOrInsert. A null note with a nonzero colour makes a highlight-only row; a note with
     * colour 0 makes a note-only row.
     */
    private fun storeInDatabase(verseNum: String, note: String?, color: Int) {
        genesis1.first { it.verseNum == verseNum }.let { v ->
            v.note = note
            v.highlightColor = color
            app.database.use { updateOrInsert("highlights", null, v) }
        }
    }

    /**
     * Returns the verseNum of every highlights row in cursor order. use closes both the cursor and
     * the database afterwards.
     */
    private fun storedVerseNums() = ArrayList<String>().apply {
        app.database.use { query("highlights", null, null, null, null, null, null).use { c ->
            while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("verseNum")))
        } }
    }

    @Test
    fun notesListTogglesDeletesOpensAndEdits() {
        // The seed is one highlight-only verse (1) and two note-only verses (3 and 4).
        storeInDatabase("1", null, 0xffffeb3b.toInt())
        storeInDatabase("3", "first light", 0)
        storeInDatabase("4", "divided", 0)
        val controller = Robolectric.buildActivity(NoteVieweActivity::class.java).setup()
        waitForLoads()
        val activity = controller.get()
        val list = notesRecycler(activity)
        assertEquals("Highlights", activity.supportActionBar!!.title)
        // The list opens in highlights mode, so only verse 1 shows.
        assertEquals(1, list.childCount)
        assertTrue(rows(list)[0].contains("In the beginning"))

        // The toggle is sent through onOptionsItemSelected with the toolbar's own menu item, which
        // switches the list to the two notes.
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_toggle))
        waitForLoads()
        assertEquals("Notes", activity.supportActionBar!!.title)
        assertEquals(2, list.childCount)

        // A row with a note first opens the note, the next tap selects it.
        list.getChildAt(0).performClick()
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        list.getChildAt(1).performClick()
        assertEquals(2, (list.adapter as VerseAdapter).selectedCount)
        // Only the two note rows are deleted, so the highlight row for verse 1 stays in the table
        // while the notes list becomes empty.
        click(activity, R.id.fab)
        assertEquals(listOf("1"), storedVerseNums())
        assertEquals(0, list.childCount)

        storeInDatabase("3", "first light", 0)
        // A new intent makes the activity reload its list, so the note re-added for verse 3 shows
        // up as row 0.
        controller.newIntent(Intent())
        waitForLoads()
        list.getChildAt(0).performClick()
        list.getChildAt(0).performClick()
        // "Open" starts the reading screen with the selected verse number as an extra.
        click(activity, R.id.open)
        assertEquals("3", shadowOf(activity).nextStartedActivity.getStringExtra(MainActivity.VERSE_NUM_EXTRA))

        click(activity, R.id.noteFab)
        assertEquals(NoteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The note button sets app.currentVerse to the selected verse, with its stored note.
        assertEquals("first light", app.currentVerse!!.note)
    }

    @Test
    fun notesListSelectAllSelectsEachRowOnceAndDeletesThem() {
        storeInDatabase("1", null, 0xffffeb3b.toInt())
        storeInDatabase("2", null, 0xffffeb3b.toInt())
        val activity = start(NoteVieweActivity::class.java)
        val list = notesRecycler(activity)
        list.getChildAt(0).performClick()
        click(activity, R.id.fabSelectAll)
        // Two highlight rows must give exactly 2 selected after select-all, even though row 0 was
        // already tapped.
        assertEquals(2, (list.adapter as VerseAdapter).selectedCount)
        click(activity, R.id.fab)
        // Both rows leave the highlights table and the list.
        assertEquals(emptyList<String>(), storedVerseNums())
        assertEquals(0, list.childCount)
    }
}
