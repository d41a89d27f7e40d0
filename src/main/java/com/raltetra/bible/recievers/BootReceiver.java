/*
 * On boot, moves every reading plan that has a stored reminder to its next occurrence of that hour
 * and minute, saves the new time and re-arms it through ReminderScheduler. Then, on a background
 * thread, it gives the Fetch downloader a default configuration if it lacks one and resumes its
 * downloads. The download step sits outside the boot check, so it runs for any intent this
 * receiver gets.
 */
package com.raltetra.bible.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltetra.bible.App;
import com.raltetra.bible.model.BackgroundExecutor;
import com.raltetra.bible.model.ReadingPlan;
import com.raltetra.bible.util.BibleListBuilder;
import com.tonyodev.fetch2.Fetch;

import java.util.Calendar;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Read by ReminderScheduler.scheduleReminder; when false, reminders use AlarmManager even on
     * Android versions that would otherwise use JobScheduler.
     */
    public static boolean jobSchedulingEnabled = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            List<ReadingPlan.PlanItem> plans = BibleListBuilder.getVersionStore().getPlans();
            Calendar now = Calendar.getInstance();
            // These two calendars are reused for every plan in the loop, so each field they need
            // is set again on each pass.
            Calendar scheduled = (Calendar) now.clone();
            Calendar schedTime = (Calendar) now.clone();
            for (ReadingPlan.PlanItem planItem : plans) {
                // A reminder time of 0 means no reminder, which is the value cancelReminder
                // stores.
                if (planItem.reminderTime > 0) {
                    scheduled.setTimeInMillis(planItem.reminderTime);
                    // each plan starts again from today, not from the day the plan before moved to
                    schedTime.setTimeInMillis(now.getTimeInMillis());
                    schedTime.set(Calendar.HOUR_OF_DAY, scheduled.get(Calendar.HOUR_OF_DAY));
                    schedTime.set(Calendar.MINUTE, scheduled.get(Calendar.MINUTE));
                    schedTime.set(Calendar.SECOND, 0);
                    schedTime.set(Calendar.MILLISECOND, 0);
                    // Example: booting at 09:30 with a stored 08:00 gives today 08:00, which is
                    // not after now, so the reminder moves to 08:00 tomorrow; a stored 10:00 stays
                    // today.
                    if (schedTime.compareTo(now) <= 0) {
                        schedTime.add(Calendar.DATE, 1);
                    }
                    planItem.reminderTime = schedTime.getTimeInMillis();
                    BibleListBuilder.getVersionStore().setReminderTime(planItem, planItem.reminderTime);
                    ReminderScheduler.scheduleReminder(planItem);
                }
            }
        }
        // give the downloader a default configuration if it has none yet
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (Fetch.Impl.getDefaultFetchConfiguration() == null) {
                    Fetch.Impl.setDefaultInstanceConfiguration(App.Companion.ensureInitialized().createDownloader());
                }
                final Fetch downloader = Fetch.Impl.getDefaultInstance();
                // Downloads are resumed only when the default instance is still open.
                if (!downloader.isClosed()) {
                    downloader.resumeAll();
                }
            }
        });
    }

}
