package com.raltetra.bible

import android.os.Looper
import android.view.View
import android.widget.TextView
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VerseActionsTest {
    private val app get() = App.instance

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitForLoads() }

    /** Lets background work (chapter loads, cross references) finish and the main thread show it. */
    private fun waitForLoads() {
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun row(activity: MainActivity, position: Int): View =
        activity.verseContainer.findViewHolderForAdapterPosition(position)!!.itemView

    private fun tap(activity: MainActivity, position: Int) {
        row(activity, position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bar(activity: MainActivity) = activity.findViewById<View>(R.id.selection_bar)

    @Test
    fun tappingRowsSelectsThemAndTheBarCountsThem() {
        val activity = start()
        assertEquals(View.GONE, bar(activity).visibility)
        tap(activity, 1)
        tap(activity, 3)
        assertEquals(View.VISIBLE, bar(activity).visibility)
        assertEquals("2 selected", activity.findViewById<TextView>(R.id.selection_count).text.toString())
        tap(activity, 1)
        assertEquals("1 selected", activity.findViewById<TextView>(R.id.selection_count).text.toString())
        tap(activity, 3)
        assertEquals(View.GONE, bar(activity).visibility)
    }
}
