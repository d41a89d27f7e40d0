/*
 * Arms and cancels daily reading-plan reminders, keeping each plan's saved reminder time in step
 * with what is scheduled. On API levels above 25, with BootReceiver.jobSchedulingEnabled set, it
 * schedules a persisted JobScheduler job keyed by the plan id. Otherwise it sets an AlarmManager
 * alarm that starts ReminderService. BootReceiver and ReminderService call scheduleReminder after
 * moving the time forward.
 */
package com.raltetra.bible.recievers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.raltetra.bible.App;
import com.raltetra.bible.ReadingPlanActivity;
import com.raltetra.bible.model.ReadingPlan;
import com.raltetra.bible.service.JobNotificationService;
import com.raltetra.bible.util.BibleListBuilder;

import java.util.Calendar;

public class ReminderScheduler {

    /**
     * Cancels both the alarm and the job, because either path may have been used, and clears the
     * stored time so that boot skips this plan.
     */
    public static void cancelReminder(ReadingPlan.PlanItem item) {
        AlarmManager alarmManager = (AlarmManager) App.Companion.ensureInitialized().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createReminderIntent(item));
        // The JobScheduler path keeps a persisted job, and a kept reminder time is re-armed at boot.
        ((JobScheduler) App.Companion.ensureInitialized().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(item.id);
        item.reminderTime = 0;
        BibleListBuilder.getVersionStore().setReminderTime(item, 0);
    }

    /**
     * Every plan uses request code 0, so the plan id in the data URI is what makes each plan's
     * intent distinct. Building the same intent here again lets cancel match the alarm it set.
     * FLAG_UPDATE_CURRENT refreshes the extras on an existing match.
     */
    private static PendingIntent createReminderIntent(ReadingPlan.PlanItem item) {
        Intent alarmIntent = new Intent(App.Companion.ensureInitialized(), ReminderService.class);
        alarmIntent.putExtra(ReadingPlanActivity.EXTRA_PLAN_ID, item.id);
        alarmIntent.setData(Uri.parse("http://reminders.example/rp/id/reminder_id=" + item.id));
        return PendingIntent.getService(App.Companion.ensureInitialized(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleReminder(ReadingPlan.PlanItem item) {
        if (BootReceiver.jobSchedulingEnabled && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            JobScheduler jobScheduler = (JobScheduler) App.Companion.ensureInitialized().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job id is the plan id, so any earlier job for the plan is dropped before the new
            // one is built.
            jobScheduler.cancel(item.id);
            JobInfo.Builder builderJob = new JobInfo.Builder(item.id, new ComponentName(App.Companion.ensureInitialized().getPackageName(),
                        JobNotificationService.class.getName()));
            // A persisted job survives a reboot.
            builderJob.setPersisted(true);
            Calendar now = Calendar.getInstance();
            Calendar scheduled = (Calendar) now.clone();
            Calendar schedTime = (Calendar) now.clone();
            schedTime.setTimeInMillis(item.reminderTime);
            scheduled.set(Calendar.HOUR_OF_DAY, schedTime.get(Calendar.HOUR_OF_DAY));
            scheduled.set(Calendar.MINUTE, schedTime.get(Calendar.MINUTE));
            scheduled.set(Calendar.SECOND, 0);
            scheduled.set(Calendar.MILLISECOND, 0);
            // Only the hour and minute of the stored time count. If today's occurrence is at or
            // before now, the job moves to tomorrow.
            if (scheduled.compareTo(now) <= 0) {
                scheduled.add(Calendar.DATE, 1);
            }
            item.reminderTime = scheduled.getTimeInMillis();
            BibleListBuilder.getVersionStore().setReminderTime(item, item.reminderTime);
            // Delay from now until the reminder. Example: at 21:00 with a 07:00 reminder, this is
            // 10 hours, 36,000,000 ms.
            long timeInMillis = scheduled.getTimeInMillis() - now.getTimeInMillis();
            Log.w("Local Alarm", " ");
            builderJob.setMinimumLatency(timeInMillis);
            // The job must run within ten minutes (600,000 ms) after the earliest allowed time.
            builderJob.setOverrideDeadline(timeInMillis + (10 * 60 * 1000));
            jobScheduler.schedule(builderJob.build());
        }
        else {
            AlarmManager alarmManager = (AlarmManager) App.Companion.ensureInitialized().getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = createReminderIntent(item);
            // Clears any pending alarm for this plan before setting the new one.
            alarmManager.cancel(alarmIntent);
            // Here the stored time is used as given, without moving it to the next occurrence.
            // Newer versions get a one-shot exact alarm that ReminderService re-arms each time it
            // fires. Older versions get a repeating daily alarm instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.reminderTime, alarmIntent);
            else
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, item.reminderTime, AlarmManager.INTERVAL_DAY, alarmIntent);
        }
    }

}
