/*
 * Runs when a reminder fires. It looks up the plan from the id extra, moves its reminder time to
 * the next occurrence, saves it and schedules it again through ReminderScheduler. It then posts
 * the reading notification and stops itself, so each start does one pass of work. Nothing binds to
 * it.
 */
package com.raltetra.bible.recievers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.raltetra.bible.App;
import com.raltetra.bible.ReadingPlanActivity;
import com.raltetra.bible.Verse;
import com.raltetra.bible.model.ReadingPlan;
import com.raltetra.bible.util.BibleListBuilder;

import dm.audiostreamer.AudioStreamingService;
import dm.audiostreamer.LogHelper;

import et.tigrinya.tigrigna.bible.R;

import java.util.Calendar;

public class ReminderService extends Service {
    /**
     * The channel id is the log tag that LogHelper builds from the AudioStreamingService class, so
     * reminder notifications are posted on that channel id.
     */
    private static final String channelId;

    static {
        channelId = LogHelper.makeLogTag(AudioStreamingService.class);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra yields -1. Because the check is planId > 0, an id of 0 is skipped as
        // well.
        int planId = intent.getIntExtra(ReadingPlanActivity.EXTRA_PLAN_ID, -1);
        if (planId > 0) {
            ReadingPlan.PlanItem planItem = BibleListBuilder.getVersionStore().findPlanItem(planId);
            if (planItem != null) {
                Calendar now = Calendar.getInstance();
                Calendar scheduled = (Calendar) now.clone();
                Calendar schedTime = (Calendar) now.clone();
                schedTime.setTimeInMillis(planItem.reminderTime);
                scheduled.set(Calendar.HOUR_OF_DAY, schedTime.get(Calendar.HOUR_OF_DAY));
                scheduled.set(Calendar.MINUTE, schedTime.get(Calendar.MINUTE));
                scheduled.set(Calendar.SECOND, 0);
                scheduled.set(Calendar.MILLISECOND, 0);
                // Firing at or just after the set minute makes today's occurrence not later than
                // now. Example: 07:00:05 for a 07:00 reminder gives 07:00 tomorrow, which is the
                // next alarm.
                if (scheduled.compareTo(now) <= 0) {
                    scheduled.add(Calendar.DATE, 1);
                }
                planItem.reminderTime = scheduled.getTimeInMillis();
                BibleListBuilder.getVersionStore().setReminderTime(planItem, planItem.reminderTime);
                ReminderScheduler.scheduleReminder(planItem);
                showNotification(planItem);
            }
        }
        // The service stops even when no plan was found. START_NOT_STICKY keeps the system from
        // restarting it after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Only called on API 26 and above, where channels exist. It runs on every notification, and
     * creating a channel with an existing id is allowed.
     */
    private String createChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.reading_plan_channel_id),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    private void showNotification(ReadingPlan.PlanItem planItem) {
        Intent actionIntent = new Intent(ReminderService.this, ReadingPlanActivity.class);
        actionIntent.putExtra(ReadingPlanActivity.EXTRA_PLAN_ID, planItem.id);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the plan id as the request code keeps one content intent per plan.
        PendingIntent contentIntent = PendingIntent.getActivity(ReminderService.this, planItem.id,
                actionIntent, 0);
        // Older versions ignore the channel, so an empty id is passed there.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }
        Intent closeApp = new Intent("et.tigrinya.tigrigna.bible.Zoe.Bible.close.reading.plan.notification");
        PendingIntent closeAppPendingIntent = PendingIntent.getActivity(ReminderService.this, 0, closeApp, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ReminderService.this, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_reading_plan);
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(ReminderService.this, R.color.md_purple_500));
        builder.setContentText(getString(R.string.time_to_read_bible));
        builder.setContentTitle(planItem.name);
        // Ongoing keeps the notification from being swiped away, and auto-cancel removes it once
        // tapped.
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        App app = App.Companion.ensureInitialized();
        // The verse can be null, in which case the fixed reminder text is used as the expanded
        // text and no subtext is set.
        Verse verse = app.loadCurrentVerse( false);
        // The action reuses the tap intent, so both open the plan.
        builder.addAction(0, "OPEN PLAN", contentIntent);
        if (verse != null) {
            bigStyle.bigText(verse.toString());
            builder.setSubText(verse.toString());
        }
        else {
            bigStyle.bigText(getString(R.string.time_to_read_bible));
        }
        builder.setStyle(bigStyle);
        builder.setOngoing(true);

        // The vibration pattern alternates off and on durations in milliseconds, starting with a
        // 200 ms delay.
        builder.setVibrate(new long[]{200, 50, 200, 50, 100, 50, 100, 150, 300});
        // The light is on for 1000 ms and off for 1500 ms.
        builder.setLights(ContextCompat.getColor(ReminderService.this, R.color.md_purple_600), 1000, 1500);
        // The notification id is the plan id, so a newer reminder for the same plan replaces the
        // older one.
        NotificationManagerCompat.from(ReminderService.this).notify(planItem.id, builder.build());

    }

}
