/*
 * Service that builds the same daily-verse layout once per start command, pushes it to every
 * instance of Widget through a ComponentName, and then stops itself. Its reload button starts the
 * service again, and each run picks the header image at random from ten drawables. Its companion
 * object also supplies selectChronology to Widget, returning the Ethiopic chronology for Amharic,
 * Tigrinya and Oromo locales.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.RemoteViews
import com.raltetra.bible.App
import com.raltetra.bible.DpUtils
import com.raltetra.bible.MainActivity
import com.raltetra.bible.util.ColorUtils
import et.tigrinya.tigrigna.bible.R
import org.joda.time.Chronology
import org.joda.time.DateTime
import org.joda.time.chrono.EthiopicChronology
import org.joda.time.format.DateTimeFormat
import java.util.Locale
import java.util.Random

class WidgetUpdateService : Service() {

    init {
        val weekdays = arrayOf(
            "ሰኞ",
            "ማክስኞ",
            "ረቡዕ",
            "ሀሙስ",
            "ዓርብ",
            "ቅዳሜ",
            "እሁድ"

        )
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * Makes a single loadCurrentVerse(true) attempt. If that gives no verse, the method returns at
     * once without changing any widget.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        App.instance.loadCurrentVerse()
        startForeground(0, null)
        val verse = App.instance.loadCurrentVerse(true) ?: return START_NOT_STICKY
        val now = DateTime()
        val remoteViews = RemoteViews(packageName, R.layout.widget_daily_bible)

        val locale = Locale(getString(R.string.locale), getString(R.string.countrycode))

        remoteViews.setTextViewText(R.id.date_tv, DateTimeFormat.forStyle("F-").withLocale(locale).withChronology(selectChronology(locale)).print(now))

        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared pending intent for all widgets,
        // and a tap on it starts this service again.
        val intent = Intent(this, WidgetUpdateService::class.java)
        val refreshPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        remoteViews.setOnClickPendingIntent(R.id.reload, refreshPendingIntent)

        val headers = arrayOf(R.drawable.header_eight, R.drawable.header_nine, R.drawable.header_ten, R.drawable.header_seven,
                R.drawable.header_six, R.drawable.header_five, R.drawable.header, R.drawable.header_two, R.drawable.header_three, R.drawable.header_four)
        // nextInt(10) yields an index from 0 to 9, so each refresh can show a different header.
        remoteViews.setImageViewResource(R.id.verse_image, headers[Random().nextInt(headers.size)])


        val i = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes any activities stacked above an existing MainActivity in its task
        // before delivering the intent.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val bundle = Bundle()
        // The position array has three entries here; the verse number travels only as the
        // VERSE_NUM_EXTRA string.
        bundle.putIntArray(MainActivity.positionKey(), intArrayOf(verse.partIndex, verse.bookIndex, verse.chapter))

        i.putExtra(MainActivity.openVerseKey(), true)
        i.putExtra("bundle", bundle)
        i.putExtra(MainActivity.VERSE_NUM_EXTRA, verse.verseNum)
        // Every widget shares this request code 0, so each run overwrites the open intent's extras
        // for all of them.
        val openIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.open, openIntent)
        remoteViews.setTextViewText(R.id.verse_tv, ColorUtils.formatText(
            DpUtils.markupPattern().replace(verse.verse, "")))
        remoteViews.setTextViewText(R.id.verse_info, DpUtils.verseLabel(verse))
        val manager = AppWidgetManager.getInstance(this)
        // One RemoteViews is applied to every instance of Widget at once.
        manager.updateAppWidget(ComponentName(this, Widget::class.java), remoteViews)

        stopSelf()
        // START_NOT_STICKY stops the system from recreating the service after it is killed, unless
        // a new start arrives.
        return START_NOT_STICKY
    }

    companion object ChronologySelector {

        /**
         * Compares only locale.language, so Locale("ti", "ER") gives the Ethiopic chronology and
         * "en" gives null.
         */
        fun selectChronology(locale: Locale): Chronology? {
            when (locale.language) {
                "am", "ti", "om" -> return EthiopicChronology.getInstance()
            }

            return null
        }
    }
}
