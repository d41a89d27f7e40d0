/*
 * Robolectric tests drive the verse actions on the reading screen: the selection bar, copy and
 * share, highlight colours, notes, share as image, range highlights, and the cross reference,
 * footnote and Strong's panels. Each test starts MainActivity on its default chapter, taps rows by
 * adapter position to select them, and presses the bar's buttons. The checks cover the clipboard,
 * started intents, dialogs and spans. To show that a change was saved, a test starts a fresh
 * MainActivity and reads the verse back from its adapter, rather than trusting the first
 * activity's objects.
 */
package com.raltetra.bible

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.raltetra.bible.widgets.MultiHighlightTextView
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class VerseActionsTest {
    private val app get() = App.instance

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitForLoads() }

    /** Lets background work (chapter loads, cross references) finish and the main thread show it. */
    private fun waitForLoads() {
        // Runs 20 rounds: each sleeps for real time so background threads can post, then moves the
        // looper 200 ms ahead so those posts and delayed tasks run.
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    /**
     * The ViewHolder is null for any position not laid out, and the !! turns that into a failure.
     */
    private fun row(activity: MainActivity, position: Int): View =
        activity.verseContainer.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * A plain idle() is enough here: selecting a row only changes views on the main thread, so no
     * background wait is needed.
     */
    private fun tap(activity: MainActivity, position: Int) {
        row(activity, position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bar(activity: MainActivity) = activity.findViewById<View>(R.id.selection_bar)

    @Test
    fun tappingRowsSelectsThemAndTheBarCountsThem() {
        val activity = start()
        assertEquals(View.GONE, bar(activity).visibility)
        // Trace of the count: tap 1 and tap 3 give 2 selected; tap 1 again gives 1; tap 3 again
        // gives 0, and the bar hides.
        tap(activity, 1)
        tap(activity, 3)
        assertEquals(View.VISIBLE, bar(activity).visibility)
        assertEquals("2 selected", activity.findViewById<TextView>(R.id.selection_count).text.toString())
        tap(activity, 1)
        assertEquals("1 selected", activity.findViewById<TextView>(R.id.selection_count).text.toString())
        tap(activity, 3)
        assertEquals(View.GONE, bar(activity).visibility)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Defaults to the verse text. Other ids reach the row's note, panel title and panel text
     * views.
     */
    private fun text(activity: MainActivity, position: Int, id: Int = R.id.verseText) =
        row(activity, position).findViewById<TextView>(id)

    @Test
    fun copyAndShareGiveTheTextWithItsReference() {
        val activity = start()
        tap(activity, 1)
        tap(activity, 2)
        tap(activity, 4)
        click(activity, R.id.selection_copy)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Verses 1 and 2 are adjacent, so they follow each other directly. Verse 3 was not
        // selected, so a blank line and an ellipsis line mark the gap before verse 4. The heading
        // and its rule come first.
        assertEquals("Genesis 1 (KJV)\n¯¯¯¯¯¯¯¯¯¯\n1 In the beginning God created the heaven and the earth.\n" +
            "2 And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.\n" +
            "\n …  \n4 And God saw the light, that it was good: and God divided the light from the darkness.", clip.toString())
        // Copying ends the selection, so the bar hides.
        assertEquals(View.GONE, bar(activity).visibility)

        tap(activity, 4)
        click(activity, R.id.selection_share)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // A single verse is shared in a different form from the copy: quoted, followed by a dash
        // line with the chapter:verse reference.
        assertEquals("“And God saw the light, that it was good: and God divided the light from the darkness.”\n  — Genesis 1:4 (KJV)",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aHighlightColourIsShownAndKeptAndZeroClearsIt() {
        val activity = start()
        val yellow = activity.getColor(R.color.highlight_yellow)
        val circles = activity.findViewById<ViewGroup>(R.id.highlight_colors)
        tap(activity, 3)
        circles.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, bar(activity).visibility)
        // The first five characters of the row's text carry a HighlightBackgroundSpan.
        assertTrue((text(activity, 3).text as Spanned).getSpans(0, 5, HighlightBackgroundSpan::class.java).isNotEmpty())

        val reloaded = start()
        assertEquals(yellow, reloaded.verseAdapter!!.getVerse(3)!!.highlightColor)
        tap(reloaded, 3)
        val clear = reloaded.findViewById<ViewGroup>(R.id.highlight_colors).let { it.getChildAt(it.childCount - 1) }
        clear.performClick()
        assertEquals(0, start().verseAdapter!!.getVerse(3)!!.highlightColor)
    }

    @Test
    fun aNoteWrittenOnAVerseShowsUnderItAndPersists() {
        // A controller is kept, instead of the start() helper, so the same activity can be paused
        // and resumed to redraw the row with the note.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitForLoads()
        tap(activity, 2)
        click(activity, R.id.selection_note)
        assertEquals(NoteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        writeNote("Formless at first")
        // Pausing and resuming makes the row show the note saved by writeNote.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, text(activity, 2, R.id.note_tv).visibility)
        assertTrue(text(activity, 2, R.id.note_tv).text.contains("Formless at first"))

        // The note glyph on the row opens the note again; an empty note leaves none.
        val reloaded = start()
        assertEquals("Formless at first", reloaded.verseAdapter!!.getVerse(2)!!.note)
        // The note glyph is taken as the verse text's last VerseClickSpan, and its onClick is
        // called directly rather than by touch.
        val glyph = (text(reloaded, 2).text as Spanned).let { it.getSpans(0, it.length, VerseClickSpan::class.java).last() }
        glyph.onClick(text(reloaded, 2))
        assertEquals(NoteActivity::class.java.name, shadowOf(reloaded).nextStartedActivity.component!!.className)
        // Saving an empty note must leave the verse's note null or empty after a reload.
        writeNote("")
        assertTrue(start().verseAdapter!!.getVerse(2)!!.note.isNullOrEmpty())
    }

    private fun writeNote(note: String) {
        // The note screen is built without the intent MainActivity started. It works from shared
        // app state, and saving must finish it.
        val noteActivity = Robolectric.buildActivity(NoteActivity::class.java).setup().get()
        noteActivity.findViewById<TextView>(R.id.note_et).text = note
        shadowOf(noteActivity).clickMenuItem(R.id.action_save)
        assertTrue(noteActivity.isFinishing)
    }

    @Test
    fun shareAsImageHandsTheFirstSelectedVerseOn() {
        val activity = start()
        tap(activity, 5)
        tap(activity, 3)
        click(activity, R.id.selection_image)
        assertEquals("3", app.selectedVerse!!.verseNum)
        assertEquals("com.raltetra.bible.ImageCreaterActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        // Handing the verse on also ends the selection.
        assertNull(activity.verseAdapter!!.getFirstSelectedVerse())
    }

    private fun openRanges(activity: MainActivity, position: Int): MaterialDialog {
        tap(activity, position)
        click(activity, R.id.selection_ranges)
        waitForLoads()
        // The ranges dialog is a MaterialDialog that holds the selected verse's text, colour
        // circles and one chip per range.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Selects [start] until [end] of the dialog's verse text and taps the second colour. */
    private fun addRange(dialog: Dialog, start: Int, end: Int) {
        Selection.setSelection(dialog.findViewById<MultiHighlightTextView>(R.id.highlight_text).text as Spannable, start, end)
        // Circle 1 is the colour the test then expects as highlight_green.
        dialog.findViewById<ViewGroup>(R.id.highlight_circles).getChildAt(1).performClick()
        waitForLoads()
    }

    private fun chips(dialog: Dialog) =
        dialog.findViewById<ChipGroup>(R.id.highlight_chips).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Chip } }

    @Test
    fun plainTextAfterHighlightedTextPaintsNoHighlight() {
        val view = VerseTextView(app).apply { layoutParams = ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT) }
        var painted = 0
        // The Canvas counts drawRoundRect calls without drawing anything, so the test can tell
        // whether a highlight background was painted.
        val canvas = object : Canvas() {
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
                painted++
            }
        }
        // The view is measured at an exact 400 px width with free height, then laid out and drawn,
        // as a parent would do.
        fun show(text: CharSequence) {
            view.text = text
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, 400, view.measuredHeight)
            view.draw(canvas)
        }
        // The span covers offsets 7..16, the word "beginning".
        show(SpannableStringBuilder("In the beginning").apply { setSpan(HighlightBackgroundSpan(Color.YELLOW), 7, 16, 0) })
        assertTrue(painted > 0)
        painted = 0
        // The same view now gets plain text, and no highlight left from the previous text may be
        // painted.
        show("In the beginning")
        assertEquals(0, painted)
    }

    @Test
    fun rangeHighlightsComeAsChipsAndAreSavedOrRestored() {
        val activity = start()
        val green = activity.getColor(R.color.highlight_green)
        var dialog = openRanges(activity, 1)
        addRange(dialog, 9, 18)
        addRange(dialog, 19, 22)
        assertEquals(listOf("beginning", "God"), chips(dialog).map { it.text.toString() })
        // Closing chip 0 removes the "beginning" range and leaves "God".
        chips(dialog)[0].performCloseIconClick()
        waitForLoads()
        assertEquals(listOf("God"), chips(dialog).map { it.text.toString() })
        dialog.getActionButton(DialogAction.POSITIVE).performClick()

        val reloaded = start()
        val verse = reloaded.verseAdapter!!.getVerse(1)!!
        assertEquals(listOf(Highlight(19, 22, green)), verse.highlights)
        dialog = openRanges(reloaded, 1)
        assertEquals(listOf("God"), chips(dialog).map { it.text.toString() })
        addRange(dialog, 2, 4)
        // Adding a range changes verse.highlights at once, while the dialog is still open.
        assertEquals(2, verse.highlights.size)
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        // The negative button puts back the saved list, dropping the 2..4 range added in this
        // dialog.
        assertEquals(listOf(Highlight(19, 22, green)), verse.highlights)
    }

    /** Touches [view] on the character at [offset], as a finger would. */
    private fun touchAt(view: TextView, offset: Int) {
        val layout = view.layout
        val line = layout.getLineForOffset(offset)
        // Padding is added because layout coordinates exclude it. The extra pixel moves the touch
        // off the character's left edge, so it lands inside that character.
        val x = view.totalPaddingLeft + layout.getPrimaryHorizontal(offset) + 1f
        val y = view.totalPaddingTop + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
        // A DOWN and an UP at the same point with time 0 make one tap.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        waitForLoads()
    }

    private fun title(activity: MainActivity) = activity.findViewById<TextView>(R.id.chapter_title).text.toString()

    @Test
    fun aCrossReferenceMarkerShowsTheReferencedVersesAndALabelOpensOne() {
        // Inline notes are turned on before the activity starts, so verse 1 gets the "※" marker.
        App.inlineNoteOn = true
        val activity = start()
        touchAt(text(activity, 1), text(activity, 1).text.indexOf("※"))
        val panel = text(activity, 1, R.id.strongsText)
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel lists the referenced verse under its reference label, and the message prints
        // the panel text on failure.
        assertTrue(panel.text.toString(), panel.text.startsWith("Genesis 2:4\n4 These are the generations of the heavens"))
        // Offset 0 is in the label, and touching it moves to Genesis 2.
        touchAt(panel, 0)
        assertEquals("Genesis 2", title(activity))
        val manager = activity.verseContainer.layoutManager as LinearLayoutManager
        assertTrue(manager.findFirstVisibleItemPosition() > 0)
        // The first visible position is greater than 0, which shows the list really scrolled;
        // verse 4's row is the first one fully visible.
        assertEquals(activity.verseAdapter!!.findVerseIndex("4"), manager.findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun theCrossReferencesSwitchInTheSettingsShowsTheMarkers() {
        val activity = start()
        // With default settings the verse has no marker, and switching cross references on in the
        // settings sheet adds it.
        assertFalse(text(activity, 1).text.contains("※"))
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        waitForLoads()
        activity.supportFragmentManager.findFragmentByTag("settings")!!.requireView().findViewById<View>(R.id.cross_references).performClick()
        waitForLoads()
        assertTrue(text(activity, 1).text.contains("※"))
    }

    @Test
    fun aFootnoteMarkerShowsTheFootnoteUnderTheVerse() {
        val activity = start()
        // findVerseIndex is not used here. Offset indexOf("void") + 4 is the character right after
        // "void", where the footnote marker is expected.
        touchAt(text(activity, 2), text(activity, 2).text.indexOf("void") + 4)
        assertEquals("Footnote", text(activity, 2, R.id.strongs_title).text.toString())
        assertEquals("1  Or, waste and empty", text(activity, 2, R.id.strongsText).text.toString())
    }

    @Test
    fun theStrongsPanelShowsNumbersTheToggleHidesThemAndANumberOpensTheStrongsScreen() {
        // The Bible and position are set before start, so the activity opens at part 1, book 1,
        // chapter 1 of kjvs, which the title shows as Mark 1.
        app.position.bible = app.findBible("kjvs")
        app.position.setPosition(1, 1, 1)
        val activity = start()
        assertEquals("Mark 1", title(activity))
        assertEquals("KJV + Strong's", text(activity, 0, R.id.strongs_title).text.toString())
        val numbers = "Jesus<G2424> Christ, the Son of God<G2316>;"
        assertTrue(text(activity, 0, R.id.strongsText).text.contains(numbers))
        row(activity, 0).findViewById<View>(R.id.toggle_strongs).performClick()
        waitForLoads()
        assertTrue(text(activity, 0, R.id.strongsText).text.contains("Jesus Christ, the Son of God;"))
        row(activity, 0).findViewById<View>(R.id.toggle_strongs).performClick()
        waitForLoads()
        val panel = text(activity, 0, R.id.strongsText)
        // The +2 lands inside "<G2316>" rather than on its first bracket. The Strong's screen gets
        // the whole number, brackets included.
        touchAt(panel, panel.text.indexOf("<G2316>") + 2)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.raltetra.bible.StrongsActivity", started.component!!.className)
        assertEquals("<G2316>", started.getStringExtra("strongs.number.extra"))
    }
}
