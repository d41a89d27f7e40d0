/*
 * Rebuilds each daily-verse home-screen widget whenever the system asks for an update, on
 * BackgroundExecutor. For each id it fetches the current verse from App and fills one RemoteViews.
 * The date line is formatted with the resource locale and the chronology from
 * WidgetUpdateService.selectChronology. Two taps are wired up: reload sends an update broadcast
 * for that one widget id, and open launches MainActivity at the verse's position. If no verse can
 * be loaded, the widget keeps whatever it showed before.
 */
package com.raltetra.bible.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.raltetra.bible.App
import com.raltetra.bible.DpUtils
import com.raltetra.bible.MainActivity
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.util.ColorUtils
import et.tigrinya.tigrigna.bible.R
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

class Widget : AppWidgetProvider() {
    /**
     * All three arguments are nullable. A null id array does nothing, and the per-widget work runs
     * on BackgroundExecutor rather than on the thread that delivered the update.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        BackgroundExecutor.execute {
            if (appWidgetIds != null) {
                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    /**
     * Returns without touching the widget when context is null or the verse is still null after
     * five loadCurrentVerse(true) calls. A null manager means the views are built but never
     * pushed.
     */
    private fun updateWidget(context: Context?, manager: AppWidgetManager?, appWidgetId: Int) {


        if (context == null)
            return

        val weekdays = arrayOf(
            "ሰኞ",
            "ማክስኞ",
            "ረቡዕ",
            "ሀሙስ",
            "ዓርብ",
            "ቅዳሜ",
            "እሁድ"

        )


        // The result of this call is discarded; only the calls passing true below supply the
        // verse.
        App.instance.loadCurrentVerse()
        // Retry a few times until a verse is available
        var verse = App.instance.loadCurrentVerse(true)
        if (verse == null)
            verse = App.instance.loadCurrentVerse(true)

        if (verse == null)
            verse = App.instance.loadCurrentVerse(true)

        if (verse == null)
            verse = App.instance.loadCurrentVerse(true)

        if (verse == null)
            verse = App.instance.loadCurrentVerse(true)

        if (verse == null)
            return

        val now = DateTime()
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_daily_bible)
        // Language and country come from string resources, so the date follows the app's resources
        // rather than the device locale.
        val locale = Locale(context.getString(R.string.locale), context.getString(R.string.countrycode))

        // "F-" means a full date style with no time part. selectChronology returns Ethiopic for
        // am/ti/om and null otherwise, and null makes Joda print in the DateTime's own ISO
        // chronology.
        remoteViews.setTextViewText(R.id.date_tv, DateTimeFormat.forStyle("F-").withLocale(locale).withChronology(WidgetUpdateService.selectChronology(locale)).print(now))

        // The broadcast is restricted to this package and carries only this widget's id, so a
        // reload tap asks for an update of that single widget.
        val refreshIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        refreshIntent.setPackage(context.packageName)
        // The widget id as the request code gives each widget a PendingIntent of its own.
        val refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.reload, refreshPendingIntent)

        remoteViews.setImageViewResource(R.id.verse_image, ColorUtils.headerImage())

        val intent = Intent(context, MainActivity::class.java)
        // With SINGLE_TOP, a MainActivity already on top of its task receives the intent through
        // onNewIntent instead of being created again.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val bundle = Bundle()
        // A verse number that is not an integer, such as a range, becomes 0 in the position array,
        // while the raw string still goes under VERSE_NUM_EXTRA.
        bundle.putIntArray(MainActivity.positionKey(), intArrayOf(verse.partIndex, verse.bookIndex, verse.chapter, verse.verseNum.toIntOrNull() ?: 0))

        intent.putExtra(MainActivity.openVerseKey(), true)
        intent.putExtra("bundle", bundle)
        intent.putExtra(MainActivity.VERSE_NUM_EXTRA, verse.verseNum)
        // Using the widget id as request code with FLAG_UPDATE_CURRENT means a later update of the
        // same widget replaces this intent's extras, while other widgets keep their own.
        val openIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.open, openIntent)
        val text = verse.verse
        // Text matched by markupPattern is stripped before ColorUtils formats what remains.
        remoteViews.setTextViewText(R.id.verse_tv,
            ColorUtils.formatText(DpUtils.markupPattern().replace(text, ""))
        )
        remoteViews.setTextViewText(R.id.verse_info,
                DpUtils.verseLabel(verse)
        )

        if (manager != null) {
            manager.updateAppWidget(appWidgetId, remoteViews)
        }
    }
}
