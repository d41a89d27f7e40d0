/*
 * Robolectric tests of the reading plans feature. They cover the plans list, starting a plan with
 * a reminder time and stopping it, marking the day's readings and opening them in the reader, and
 * the job, alarm-service and boot paths that post the daily notice and move the reminder on. All
 * state lives in the app's database, preferences and system services, so each check rereads a plan
 * by its key after acting. started() puts a plan into a started state directly and schedules it
 * through ReminderScheduler, which leads to a JobScheduler job keyed by the plan id, or to an
 * exact alarm when job scheduling is switched off.
 */
package com.raltetra.bible

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.model.ReadingPlan
import com.raltetra.bible.plans.PlansFragment
import com.raltetra.bible.recievers.BootReceiver
import com.raltetra.bible.recievers.ReminderScheduler
import com.raltetra.bible.recievers.ReminderService
import com.raltetra.bible.service.JobNotificationService
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlansTest {
    private val app get() = App.instance
    private val db get() = app.database
    private val jobs get() = app.getSystemService(JobScheduler::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Read fresh on every use, so each range check is made against the time of the assertion.
     */
    private val now get() = System.currentTimeMillis()

    /**
     * Throws if no shipped plan has the key.
     */
    private fun plan(key: String) = db.plans.first { it.planKey == key }

    private fun open(intent: Intent? = null): ReadingPlanActivity =
        Robolectric.buildActivity(ReadingPlanActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Runs only the work already queued on the main looper; no time is advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun card(activity: ReadingPlanActivity, position: Int): View =
        activity.findViewById<RecyclerView>(R.id.plans_rv).findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun readings(activity: ReadingPlanActivity) = activity.findViewById<ListView>(R.id.readings_lv)

    /**
     * The adapter items' string forms are the "Day N: …" texts the tests compare.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /** A plan started [daysAgo] days ago with its reminder scheduled at the time of day of [reminder]. */
    private fun started(key: String, daysAgo: Int = 0, reminder: Long = now + DateUtils.HOUR_IN_MILLIS): ReadingPlan.PlanItem {
        val item = plan(key)
        // The start is pushed a further minute into the past, so a plan started one day ago is
        // safely past the day boundary.
        db.setPlanStartTime(item.id, now - daysAgo * DateUtils.DAY_IN_MILLIS - 60_000)
        db.setNextDate(item.id, reminder)
        item.reminderTime = reminder
        // The reminder is stored both on the item and in the database before scheduling, because
        // scheduleReminder is given the item.
        db.setReminderTime(item, reminder)
        ReminderScheduler.scheduleReminder(item)
        return plan(key)
    }

    /**
     * Runs the job in place by calling onStartJob with parameters whose job id is the plan id;
     * every other field is empty or null.
     */
    private fun runJob(id: Int) = Robolectric.setupService(JobNotificationService::class.java)
        .onStartJob(JobParameters(null, "", id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))

    /**
     * Uses the default time zone, the same one the reminders are set in.
     */
    private fun hourAndMinute(time: Long) = Calendar.getInstance().apply { timeInMillis = time }
        .let { it[Calendar.HOUR_OF_DAY] to it[Calendar.MINUTE] }

    @Test
    fun plansListShowsTheShippedPlansWithLengthAndProgress() {
        // The completion count is stored under "complete" plus the plan's progress key, and the
        // card shows it as completed_count.
        app.preferences.edit().putInt("complete" + ReadingPlan.progressKey("creation"), 2).apply()
        val activity = open()

        assertEquals(4, activity.findViewById<RecyclerView>(R.id.plans_rv).adapter!!.itemCount)
        val first = card(activity, 0)
        assertEquals("In the Beginning", text(first, R.id.plan_title))
        assertEquals("3", text(first, R.id.duration_tv))
        assertEquals("2", text(first, R.id.completed_count))
        assertEquals("START", text(first, R.id.start_btn))
        assertEquals(View.GONE, first.findViewById<View>(R.id.started_notice).visibility)
    }

    @Test
    fun startingAPlanSchedulesItsDailyReminder() {
        val activity = open()
        card(activity, 0).findViewById<View>(R.id.start_btn).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Choosing 7:30 must give a reminder at the next 7:30 within a day, with a persisted job
        // for JobNotificationService.
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val item = plan("creation")
        assertTrue(item.startTime > 0)
        assertEquals(7 to 30, hourAndMinute(item.reminderTime))
        assertTrue(item.reminderTime in now..now + DateUtils.DAY_IN_MILLIS)
        val job = jobs.getPendingJob(item.id)!!
        assertEquals(JobNotificationService::class.java.name, job.service.className)
        assertTrue(job.isPersisted)
        val card = card(activity, 0)
        assertEquals("STOP", text(card, R.id.start_btn))
        assertEquals("7:30 AM", text(card, R.id.set_reminder_btn))
        assertEquals(listOf("Day 1: Genesis 1", "Day 2: Genesis 2", "Day 3: Genesis 3"), rows(readings(activity)))
    }

    @Test
    @Config(qualifiers = "w411dp-h400dp")
    fun readingsOfTheDayAreMarkedReadAndOpenInTheReader() {
        val item = started("law_and_gospel", daysAgo = 1)
        val list = readings(open(Intent(app, ReadingPlanActivity::class.java).putExtra(ReadingPlanActivity.EXTRA_PLAN_ID, item.id)))
        assertEquals("Day 2: Genesis 2", rows(list)[2])
        assertEquals(2, list.firstVisiblePosition)

        // Clicking row 2 marks that reading as read in the database; a freshly opened screen shows
        // it checked.
        list.performItemClick(null, 2, 2)
        val plan = PlansFragment.loadPlan(item.id, db.plans)!!
        assertEquals(setOf(2), db.getReadReadings(ReadingPlan.progressKey("law_and_gospel")))
        assertEquals(1, PlansFragment.getReadVerses(plan).readCount())
        assertEquals(6, PlansFragment.totalVerses(plan))
        assertTrue(readings(open()).isItemChecked(2))

        // A long click opens the reading in the reader. The sleep and idle let the reader's
        // chapter load finish before the test ends.
        list.onItemLongClickListener.onItemLongClick(list, null, 3, 3)
        val reader = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Matthew 2", reader.findViewById<TextView>(R.id.chapter_title).text.toString())
        Thread.sleep(300)
        idle()
    }

    @Test
    fun reminderPostsTheDaysReadingAndBooksTheNextDay() {
        val item = started("creation")
        // The notice uses the plan id as its notification id and opens the plan's screen. The next
        // date moves on by one day and the job stays pending.
        runJob(item.id)

        val notification = notifications.getNotification(item.id)
        assertEquals("In the Beginning", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Time to read the Bible", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("In the beginning God created"))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ReadingPlanActivity::class.java.name, opens.component!!.className)
        assertEquals(item.id, opens.getIntExtra(ReadingPlanActivity.EXTRA_PLAN_ID, -1))
        assertEquals(item.nextDate + DateUtils.DAY_IN_MILLIS, plan("creation").nextDate)
        assertNotNull(jobs.getPendingJob(item.id))

        // The alarm path: the service moves the reminder to its next time and posts the same notice.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        val fired = now - 60_000
        // The reminder is set one minute in the past, so the service has to move it to the same
        // time of day within the next 24 hours.
        db.setReminderTime(item, fired)
        Robolectric.buildService(ReminderService::class.java, Intent().putExtra(ReadingPlanActivity.EXTRA_PLAN_ID, item.id))
            .create().startCommand(0, 1)
        assertEquals("In the Beginning", notifications.getNotification(item.id).extras.getString(Notification.EXTRA_TITLE))
        val next = plan("creation").reminderTime
        assertEquals(hourAndMinute(fired), hourAndMinute(next))
        assertTrue(next in now..now + DateUtils.DAY_IN_MILLIS)
    }

    @Test
    fun finishingTheLastDayOpensPlanCompleted() {
        val item = started("gospels", daysAgo = 2)
        (0..2).forEach { db.setReadingRead(ReadingPlan.progressKey("gospels"), it, true) }
        runJob(item.id)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlanCompletedActivity::class.java.name, intent.component!!.className)
        assertEquals(1, app.preferences.getInt("complete" + ReadingPlan.progressKey("gospels"), 0))
        assertEquals(-1L, plan("gospels").nextDate)
        assertNull(jobs.getPendingJob(item.id))
        val completed = Robolectric.buildActivity(PlanCompletedActivity::class.java, intent).setup().get()
        assertEquals("Gospel Beginnings", completed.findViewById<TextView>(R.id.plan_name_tv).text.toString())
        assertEquals("3 days", completed.findViewById<TextView>(R.id.plan_duration).text.toString())
    }

    @Test
    fun stoppingAPlanResetsItsProgressAndCancelsItsReminder() {
        val item = started("creation")
        db.setReadingRead(ReadingPlan.progressKey("creation"), 0, true)
        val activity = open()
        assertEquals(3, readings(activity).adapter.count)
        card(activity, 0).findViewById<View>(R.id.start_btn).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        idle()

        val stopped = plan("creation")
        // Stopping resets startTime to -1 and reminderTime to 0 and clears the read readings, so
        // the readings list is left empty.
        assertEquals(-1L, stopped.startTime)
        assertEquals(0L, stopped.reminderTime)
        assertTrue(db.getReadReadings(ReadingPlan.progressKey("creation")).isEmpty())
        assertNull(jobs.getPendingJob(item.id))
        assertEquals("START", text(card(activity, 0), R.id.start_btn))
        assertEquals(0, readings(activity).adapter.count)
    }

    @Test
    fun bootMovesEachReminderToItsNextTime() {
        // A reminder three days old and no pending jobs: boot must move it to the same time of day
        // within the next day and schedule exactly one job, keyed by the plan id.
        val item = started("creation", reminder = now - 3 * DateUtils.DAY_IN_MILLIS)
        db.setReminderTime(item, now - 3 * DateUtils.DAY_IN_MILLIS)
        jobs.cancelAll()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val moved = plan("creation").reminderTime
        assertEquals(hourAndMinute(now - 3 * DateUtils.DAY_IN_MILLIS), hourAndMinute(moved))
        assertTrue(moved in now..now + DateUtils.DAY_IN_MILLIS)
        assertEquals(listOf(item.id), jobs.allPendingJobs.map { it.id })
    }

    @Test
    fun withoutJobsTheReminderIsAnExactAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The flag is static, so the finally block restores it and later tests keep the job path.
        BootReceiver.jobSchedulingEnabled = false
        try {
            val item = started("exodus")
            assertEquals(item.reminderTime, alarms.nextScheduledAlarm!!.triggerAtTime)
            assertTrue(jobs.allPendingJobs.isEmpty())
            ReminderScheduler.cancelReminder(item)
            assertNull(alarms.nextScheduledAlarm)
        } finally {
            BootReceiver.jobSchedulingEnabled = true
        }
    }
}
