/*
 * Runs as a scheduled job whose job id is a reading plan item's id, and posts a reminder
 * notification for that plan. If verses remain unread, the stored next date moves forward one day
 * and the reminder is scheduled again. If every verse is read, the plan is marked completed, its
 * reminder is cancelled and a completion screen opens. onStartJob drives this flow, and
 * showReminderNotification and markPlanCompleted are its two branches. The service keeps no state
 * of its own; it reads and writes the version store, the app database and preferences.
 */
package com.raltetra.bible.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.raltetra.bible.App
import com.raltetra.bible.PlanCompletedActivity
import com.raltetra.bible.ReadingPlanActivity
import com.raltetra.bible.Verse
import com.raltetra.bible.model.ReadingPlan
import com.raltetra.bible.plans.PlansFragment
import com.raltetra.bible.recievers.ReminderScheduler
import com.raltetra.bible.util.BibleListBuilder
import dm.audiostreamer.LogHelper
import et.tigrinya.tigrigna.bible.R
import java.util.Calendar

class JobNotificationService : JobService() {
    private val TAG = LogHelper.makeLogTag(JobNotificationService::class.java)

    /**
     * Returns false on every path, telling the system the work finished synchronously, so
     * jobFinished is never called.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null)
            return false
        // Ids of zero or below are dropped before any lookup.
        if (params.jobId <= 0)
            return false

        // When no item matches the id, nothing is shown or rescheduled.
        val planItem = BibleListBuilder.getVersionStore().findPlanItem(params.jobId)
        if (planItem != null) {
            //show notification
            showReminderNotification(planItem)

            val readingPlan = PlansFragment.loadPlan(planItem.id, BibleListBuilder.getVersionStore().plans)
            // If the plan cannot be loaded, the reminder is scheduled again with its date
            // unchanged.
            if (readingPlan != null) {
                val readVerses = PlansFragment.getReadVerses(readingPlan)
                val readCount = readVerses.readCount()
                val total = PlansFragment.totalVerses(readingPlan)
                // Float math keeps fractions: 30 of 120 verses read gives 25.0, which is under
                // 100, so the reminder is advanced.
                val percent = (100f * readCount) / total
                if (percent < 100) {
                    val calendar = Calendar.getInstance()
                    // Advancing from the stored date rather than the current time keeps the hour.
                    // 07:00 on the 31st becomes 07:00 on the 1st of the next month, because
                    // Calendar rolls over.
                    calendar.timeInMillis = planItem.nextDate
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    planItem.nextDate = calendar.timeInMillis
                    // Saving first makes the stored date match the one on the item handed to the
                    // scheduler.
                    BibleListBuilder.getVersionStore().setNextDate(planItem.id, planItem.nextDate)
                    ReminderScheduler.scheduleReminder(planItem)
                } else
                    markPlanCompleted(readingPlan)
            } else
            ReminderScheduler.scheduleReminder(planItem)
        }

        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped before it
        // finishes.
        return true
    }

    // Only called on API 26+, where NotificationChannel is available
    private fun createChannel(): String {
        val name = getString(R.string.reading_plan_channel_id)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // TAG doubles as the channel id, so every call targets the same channel, and the builder
        // must use the id returned here.
        val channel = NotificationChannel(TAG, name, importance)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return TAG
    }

    private fun showReminderNotification(planItem: ReadingPlan.PlanItem) {
        val builder: NotificationCompat.Builder?
        val resultIntent = Intent(this, ReadingPlanActivity::class.java)
        resultIntent.putExtra(ReadingPlanActivity.EXTRA_PLAN_ID, planItem.id)
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Using the plan id as the request code keeps a separate PendingIntent per plan, so the
        // extras of different plans do not overwrite each other.
        val contentIntent = PendingIntent.getActivity(this, planItem.id, resultIntent, 0)

        // Before API 26 notification channels do not exist, and NotificationCompat ignores the
        // channel id.
        val channelId = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ""
        } else {
            createChannel()
        }

        val stopIntent = Intent("et.tigrinya.tigrigna.bible.Zoe.Bible.close.reading.plan.notification")
        val stopResult = PendingIntent.getActivity(this, 0, stopIntent, 0)

        builder = NotificationCompat.Builder(this, channelId)

        builder.setSmallIcon(R.drawable.ic_stat_reading_plan)
        builder.setAutoCancel(true)
        builder.color = ContextCompat.getColor(this, R.color.md_purple_500)
        builder.setContentText(getString(R.string.time_to_read_bible))
        builder.setContentTitle(planItem.name)
        builder.setOngoing(true)

        builder.setContentIntent(contentIntent)
        // Priority only matters before API 26; on newer versions the channel importance decides.
        builder.priority = NotificationCompat.PRIORITY_HIGH

        val bigTextStyle = NotificationCompat.BigTextStyle()
        val verse = App.instance.loadCurrentVerse(false)
        builder.addAction(0, "OPEN PLAN", contentIntent)

        // With no current verse, the expanded text falls back to the reminder message and no
        // subtext is set.
        if (verse != null) {
            bigTextStyle.bigText(verse.toString())
            builder.setSubText(verse.toString())
        } else
            bigTextStyle.bigText(getString(R.string.time_to_read_bible))

        builder.setStyle(bigTextStyle)
        builder.setOngoing(true)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // Alternating off and on durations in milliseconds, starting with an initial delay.
        val pattern = longArrayOf(200, 50, 200, 50, 100, 50, 100, 150, 300)
        builder.setVibrate(pattern)
        // Where the device supports it, the light blinks on for 1000 ms and off for 1500 ms.
        builder.setLights(ContextCompat.getColor(this, R.color.md_purple_500), 1000, 1500)

        with(NotificationManagerCompat.from(this)) {
            // Because the plan id is the notification id, a later reminder for the same plan
            // replaces the earlier one instead of stacking.
            notify(planItem.id, builder.build())
        }
    }

    private fun markPlanCompleted(readingPlan: ReadingPlan) {
        App
            .instance
            .database
            .setNextDate(readingPlan.item.id, -1)

        App
            .instance
            .database
            .markCompleted(ReadingPlan.progressKey(readingPlan.item.planKey))
        ReminderScheduler.cancelReminder(readingPlan.item)

        //save completed status to preferences
        with(App.instance.preferences.edit()) {
            val key = "complete" + ReadingPlan.progressKey(readingPlan.item.planKey)
            // Counts completions per plan: the first completion stores 1, and finishing the same
            // plan again stores 2.
            putInt(key, App.instance.preferences.getInt(key, 0) + 1)
            apply()
        }

        //show completed plan dialog
        val i = Intent(App.instance, PlanCompletedActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        i.putExtra(PlanCompletedActivity.extraPlanName, readingPlan.item.name)
        // The duration text is the day count followed by the localized word, so 30 days gives "30
        // " plus the days string.
        i.putExtra(
            PlanCompletedActivity.extraPlanDuration, "${readingPlan.item.days} " +
                    App.instance.getString(R.string.days)
        )

        App.instance.startActivity(i)
    }

    companion object {

    }
}
