/*
 * Robolectric tests of the daily-verse home-screen widget. Each test places a widget, waits
 * through shown for its background update to put a reference in verse_info, and then checks one of
 * three things: the verse, the Ethiopic date, or the reload and open PendingIntents registered
 * under that widget's id. The state the tests share is app.position. A widget shows the verse at
 * the position current when it updates, so tests set the position before placing, reloading or
 * running the update service.
 */
package com.raltetra.bible

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import com.raltetra.bible.appwidget.Widget
import com.raltetra.bible.appwidget.WidgetUpdateService
import et.tigrinya.tigrigna.bible.R
import org.joda.time.DateTime
import org.joda.time.chrono.EthiopicChronology
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WidgetTest {
    private val app get() = App.instance
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The widget once its background update has shown the reference [reference]. */
    private fun shown(id: Int, reference: String): View {
        // The update runs in the background, so this polls up to 400 times, 50 ms apart (about 20
        // seconds), re-reading the view each time until verse_info equals the reference exactly.
        repeat(400) {
            val view = widgets.getViewFor(id)
            if (text(view, R.id.verse_info) == reference) return view
            Thread.sleep(50)
        }
        throw AssertionError("widget $id never showed $reference")
    }

    private fun placeWidget(): Int = widgets.createWidget(Widget::class.java, R.layout.widget_daily_bible)

    @Test
    fun updateFillsTheVerseAndTodaysEthiopicDate() {
        val view = shown(placeWidget(), "Genesis 1:1")

        assertTrue(text(view, R.id.verse_tv).contains("In the beginning God created the heaven and the earth."))
        assertFalse(text(view, R.id.verse_tv).contains("@"))
        // The Ethiopic year runs seven or eight behind the Gregorian, so the date must hold the
        // Ethiopic year and not today's Gregorian one; the date text is also the failure message.
        val date = text(view, R.id.date_tv)
        assertTrue(date, date.contains(DateTime(EthiopicChronology.getInstance()).year.toString()))
        assertFalse(date, date.contains(DateTime().year.toString()))
    }

    @Test
    fun reloadBroadcastsAnUpdateForThatWidget() {
        val id = placeWidget()
        shown(id, "Genesis 1:1")
        // FLAG_NO_CREATE returns only a PendingIntent the widget already registered under its id
        // as request code; its ids extra must name just this widget.
        val reload = PendingIntent.getBroadcast(app, id, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE)
        assertArrayEquals(intArrayOf(id), shadowOf(reload).savedIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))

        // After the position moves, sending reload and draining the main looper delivers the
        // broadcast, and the widget must then show the new verse.
        app.position.setPosition(1, 0, 1)
        reload.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Matthew 1:1", text(shown(id, "Matthew 1:1"), R.id.verse_info))
    }

    @Test
    fun openStartsTheReaderAtThatVerse() {
        app.position.setPosition(1, 0, 2)
        val id = placeWidget()
        shown(id, "Matthew 2:1")
        val open = PendingIntent.getActivity(app, id, Intent(app, MainActivity::class.java), PendingIntent.FLAG_NO_CREATE)
        // Moving the shared position after the intent was made checks that the reader opens at the
        // verse the intent carries, Matthew 2, not at the current position.
        app.position.setPosition(0, 0, 1)

        val reader = Robolectric.buildActivity(MainActivity::class.java, shadowOf(open).savedIntent).setup().get()
        assertEquals("Matthew 2", reader.findViewById<TextView>(R.id.chapter_title).text.toString())
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun twoWidgetsKeepTheirOwnReloadAndOpen() {
        val first = placeWidget()
        shown(first, "Genesis 1:1")
        app.position.setPosition(1, 0, 2)
        val second = placeWidget()
        shown(second, "Matthew 2:1")
        // Request codes differ per widget id, so the second widget's intents do not replace the
        // first's; each open bundle holds that widget's three position values followed by 1.
        for ((id, position) in listOf(first to intArrayOf(0, 0, 1, 1), second to intArrayOf(1, 0, 2, 1))) {
            val reload = PendingIntent.getBroadcast(app, id, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
                PendingIntent.FLAG_NO_CREATE)
            assertArrayEquals(intArrayOf(id), shadowOf(reload).savedIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
            val open = PendingIntent.getActivity(app, id, Intent(app, MainActivity::class.java), PendingIntent.FLAG_NO_CREATE)
            assertArrayEquals(position, shadowOf(open).savedIntent.getBundleExtra("bundle")!!.getIntArray(MainActivity.positionKey()))
        }
    }

    @Test
    @Config(shadows = [ForegroundIdZeroShadow::class, ProviderUpdateShadow::class])
    fun updateServiceFillsEveryWidget() {
        val id = placeWidget()
        shown(id, "Genesis 1:1")
        app.position.setPosition(0, 1, 2)

        // Creates the service, then starts it with an empty intent; the widget must then show the
        // position set above, Exodus 2:1.
        Robolectric.buildService(WidgetUpdateService::class.java, Intent()).create().startCommand(0, 1)
        val view = shown(id, "Exodus 2:1")
        assertTrue(text(view, R.id.verse_tv).contains("And there went a man of the house of Levi"))
    }

    /** startForeground with id 0 does nothing on a device; Robolectric's shadow needs a notification. */
    @Implements(Service::class)
    class ForegroundIdZeroShadow : ShadowService() {
        @Implementation
        override fun startForeground(id: Int, notification: Notification?) {
            if (id != 0) super.startForeground(id, notification)
        }
    }

    /** Robolectric's widget manager lacks the update by provider, which a device applies to each of its widgets. */
    @Implements(AppWidgetManager::class)
    class ProviderUpdateShadow : ShadowAppWidgetManager() {
        @Implementation
        protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
    }
}
