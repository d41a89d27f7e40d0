/*
 * Acts as the Fetch download library's notification manager for audio downloads. Fetch reports
 * each download through postNotificationUpdate, which stores a DownloadNotification per download
 * id and then rebuilds that download's group. Rebuilding a group makes a summary listing the other
 * queued audio groups, asks Fetch for the group's combined progress so the nested listener can
 * post it under the shared id 1011, and schedules check alarms for what was shown. Entries and
 * cached builders live in two maps keyed by id, and every method touching them locks on the
 * notifications map. JVM monitors are reentrant, so the nested calls between these methods do not
 * deadlock.
 */
package com.raltetra.bible.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.raltetra.bible.App
import com.raltetra.bible.AudioDownloadActivity
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.FetchNotificationBroadcastReceiver
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchNotificationManager

import et.tigrinya.tigrigna.bible.R

import java.util.LinkedHashMap

open class FetchRequestListener(
    context: Context
) : FetchNotificationManager {
    /**
     * Builders and PendingIntents are made from the application context, so they do not hold on to
     * the context passed in, which could be an activity.
     */
    private val appContext: Context = context.applicationContext
    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Current state per download, keyed by download id, which is also its notification id.
     * Insertion order decides which entries come first in a group, and this map is the lock object
     * for all shared state.
     */
    private val notifications: MutableMap<Int, DownloadNotification> = LinkedHashMap()
    /**
     * Builders are cached per notification or group id and reused across updates, and getBuilder
     * resets most of their fields each time one is fetched.
     */
    private val builders: MutableMap<Int, NotificationCompat.Builder> = LinkedHashMap()
    /**
     * Opens AudioDownloadActivity, and GroupProgressListener sets it as the tap action of the 1011
     * progress notification.
     */
    var contentIntent: PendingIntent? = null
        private set
    /**
     * Stays 0 until Fetch calls setProgressReportingIntervalInMillis, and at 0
     * scheduleNotificationCheck does nothing.
     */
    private var checkInterval: Long = 0

    /**
     * Runs after the property initializers above it, in declaration order, so appContext and the
     * managers are already set and contentIntent's null initializer has already run. Moving a
     * field below this block would leave it unset here or overwrite what initialize assigns.
     */
    init {
        initialize()
    }

    private fun initialize() {
        createNotificationChannel(appContext, notificationManager)
        val contentIntentN = Intent(
            appContext,
            AudioDownloadActivity::class.java
        )
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
        // brings an existing AudioDownloadActivity forward instead of stacking another copy.
        contentIntentN.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target and
        // updates it if it already exists.
        contentIntent =
            PendingIntent.getActivity(appContext, 0, contentIntentN, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Open so a subclass can supply its own interval, and scheduleNotificationCheck reads the
     * interval only through this getter.
     */
    open fun getCheckInterval(): Long {
        return checkInterval
    }

    override fun setProgressReportingIntervalInMillis(checkInterval: Long) {
        this.checkInterval = checkInterval
    }

    /**
     * Unlike cancelNotification, this drops the posting and both cached entries without rebuilding
     * the group. updateGroupNotifications uses it for entries it will not show and for id 1011.
     */
    fun removeNotification(notificationId: Int) {
        synchronized(notifications) {
            notificationManager.cancel(notificationId)
            builders.remove(notificationId)
            notifications.remove(notificationId)
        }
    }

    /**
     * Rebuilds what is shown for one group from the stored entries. With a summary, nothing is
     * posted per download. Instead, when at least one entry is both ongoing and downloading, Fetch
     * is asked for the group and GroupProgressListener posts its progress under 1011 with the
     * group builder. Without a summary, up to four entries are bound and posted under their own
     * ids, and the rest are removed. Each displayed id then gets a check alarm.
     */
    open fun updateGroupNotifications(notificationGroup: Int) {
        synchronized(notifications) {
            val downloadNotificationList: MutableList<DownloadNotification> =
                notifications.values.filter {
                it.groupId == notificationGroup
            }.toMutableList()
            // Entries that are both ongoing and downloading, and only a non-empty list keeps the
            // 1011 progress notification alive.
            val groupInQueuingState: MutableList<DownloadNotification> = downloadNotificationList.filter {
                it.isOnGoingNotification && it.isDownloading
            }.toMutableList()
            // True when any entry in the group is ongoing, and used as the queuing flag for the
            // group id's check alarm.
            val isQueuing = downloadNotificationList.any { it.isOnGoingNotification }
            // The group id is passed as both id and group, so the summary builder is cached under
            // the group id.
            val groupBuilder = getBuilder(notificationGroup, notificationGroup)
            // The implementation here returns true, so the per-download branch below runs only
            // when a subclass returns false.
            val hasGroupSummary = configureGroupSummary(
                notificationGroup,
                groupBuilder,
                groupInQueuingState,
                appContext
            )
            val displayedNotifications: MutableList<Int> = arrayListOf()
            val isDisplayedQueuing: MutableList<Boolean> = arrayListOf()
            if (!hasGroupSummary) {
                downloadNotificationList.forEachIndexed { i, n ->
                    val notificationId = n.notificationId
                    val builder = getBuilder(notificationId, notificationGroup)
                    // Only the first four entries in the map's insertion order are shown. For a
                    // group of six, indices 0 to 3 are posted and the last two are removed.
                    if (i < 4) {
                        bindNotification(
                            builder,
                            n,
                            appContext
                        )
                        displayedNotifications.add(notificationId)
                        isDisplayedQueuing.add(n.isOnGoingNotification)
                        notificationManager.notify(notificationId, builder.build())
                    } else {
                        // The loop walks a filtered copy, so removing from the map here does not
                        // disturb the iteration.
                        removeNotification(notificationId)
                    }
                }
            }
            if (hasGroupSummary && groupInQueuingState.isNotEmpty()) {
                displayedNotifications.add(notificationGroup)
                isDisplayedQueuing.add(isQueuing)
                // Fetch delivers the group to GroupProgressListener.call. The group builder was
                // already set up by configureGroupSummary, so the listener only adds progress,
                // text and the tap action.
                Fetch.Impl.getDefaultInstance().getFetchGroup(
                    notificationGroup,
                    GroupProgressListener(
                        groupBuilder,
                        this,
                        notificationGroup
                    )
                )
            } else {
                // 1011 is the shared progress id posted by GroupProgressListener. It is cleared
                // whenever there is no summary or no entry is both ongoing and downloading.
                removeNotification(1011)
            }
            // Both lists were filled in step, so each index pairs a displayed id with its queuing
            // flag.
            displayedNotifications.indices.forEach {
                val notificationId = displayedNotifications[it]
                val isQueuingF = isDisplayedQueuing[it]
                scheduleNotificationCheck(notificationId, notificationGroup, isQueuingF)
            }
        }
    }

    /**
     * Channels exist only from Android O on. The channel is created once and left alone if it
     * already exists, since getChannelId returns one fixed id, and low importance keeps it silent.
     */
    open fun createNotificationChannel(context: Context, notificationManager: NotificationManager) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationChannelId = getChannelId(0, context)
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                val channelName = context.getString(R.string.fetch_notification_default_channel_name)
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        notificationChannelId,
                        channelName,
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
    }

    /**
     * Turns the group builder into a group summary whose inbox-style text lists, under a NEXT:
     * line, the names of every other group in App.instance.audioGroupNameMap.
     */
    open fun configureGroupSummary(
        notificationGroup: Int,
        notificationBuilder: NotificationCompat.Builder,
        downloadNotifications: List<DownloadNotification>,
        context: Context
    ): Boolean {
        // Lists the names of the other queued audio groups
        val bigTextStyle = NotificationCompat.InboxStyle()
        bigTextStyle.addLine("NEXT:")
        // toMutableSet copies the keys, so the loop walks a snapshot rather than the live key set.
        for (k in App.instance.audioGroupNameMap.keys.toMutableSet()) {
            if (k == notificationGroup) continue
            bigTextStyle.addLine("    ${App.instance.audioGroupNameMap[k]}")
        }

        // Priority 0 is the default priority and raises the minimum priority set by getBuilder,
        // and the content text is cleared so the inbox lines show instead.
        notificationBuilder.setPriority(0)
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        notificationBuilder.setContentText("")
        notificationBuilder.setStyle(bigTextStyle)
        notificationBuilder.setGroup(notificationGroup.toString())
        notificationBuilder.setGroupSummary(true)
        return true
    }

    /**
     * Fills a per-download builder from its entry: the icon by downloading state, the file name as
     * title, the status text, the ongoing flag, the group, the progress bar and the action
     * buttons. Only downloading and paused entries get buttons, either pause or resume, plus
     * cancel, and other states get none.
     */
    open fun bindNotification(
        notificationBuilder: NotificationCompat.Builder,
        downloadNotification: DownloadNotification,
        context: Context
    ) {
        val status = if (downloadNotification.isDownloading) {
            android.R.drawable.stat_sys_download
        } else {
            android.R.drawable.stat_sys_download_done
        }
        notificationBuilder.setPriority(0)
        notificationBuilder.setSmallIcon(status)
        notificationBuilder.setContentTitle(
            getFileName(
                downloadNotification
            )
        )
        notificationBuilder.setContentText(
            getStatusText(
                context,
                downloadNotification
            )
        )
        notificationBuilder.setOngoing(downloadNotification.isOnGoingNotification)
        notificationBuilder.setGroup(downloadNotification.groupId.toString())
        notificationBuilder.setGroupSummary(false)
        // When the download failed or completed, the bar is set to 0/0 and is not indeterminate.
        if (downloadNotification.isFailed || downloadNotification.isCompleted) {
            notificationBuilder.setProgress(0, 0, false)
        } else {
            val isIndeterminate = downloadNotification.isProgressIndeterminate
            // Max is 0 when the progress is indeterminate and 100 otherwise.
            val max = if (downloadNotification.isProgressIndeterminate) {
                0
            } else {
                100
            }
            // A negative progress such as -1 is shown as 0.
            val progress = if (downloadNotification.download.progress >= 0) {
                downloadNotification.download.progress
            } else {
                0
            }
            notificationBuilder.setProgress(max, progress, isIndeterminate)
        }
        if (downloadNotification.isDownloading) {
            notificationBuilder.addAction(
                R.drawable.fetch_notification_pause,
                context.getString(R.string.fetch_notification_download_pause),
                createActionIntent(
                    downloadNotification,
                    DownloadNotification.ActionType.PAUSE
                )
            )
            notificationBuilder.addAction(
                R.drawable.fetch_notification_cancel,
                context.getString(R.string.fetch_notification_download_cancel),
                createActionIntent(
                    downloadNotification,
                    DownloadNotification.ActionType.CANCEL
                )
            )
        } else if (downloadNotification.isPaused) {
            notificationBuilder.addAction(
                R.drawable.fetch_notification_resume,
                context.getString(R.string.fetch_notification_download_resume),
                createActionIntent(
                    downloadNotification,
                    DownloadNotification.ActionType.RESUME
                )
            )
            notificationBuilder.addAction(
                R.drawable.fetch_notification_cancel,
                context.getString(R.string.fetch_notification_download_cancel),
                createActionIntent(
                    downloadNotification,
                    DownloadNotification.ActionType.CANCEL
                )
            )
        }
    }

    /**
     * Builds the broadcast that FetchNotificationBroadcastReceiver handles when a button is
     * pressed. The extras carry the namespace, the download id, the notification id, the group id
     * and an integer action code, with GROUP_ACTION false because the action targets one download.
     */
    open fun createActionIntent(downloadNotification: DownloadNotification, actionType: DownloadNotification.ActionType): PendingIntent {
        synchronized(notifications) {
            val intent = Intent(appContext, FetchNotificationBroadcastReceiver::class.java)
            intent.action = "com.tonyodev.fetch2.action.NOTIFICATION_ACTION"
            intent.putExtra("com.tonyodev.fetch2.extra.NAMESPACE", downloadNotification.download.namespace)
            intent.putExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", downloadNotification.download.id)
            intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_ID", downloadNotification.notificationId)
            intent.putExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", false)
            intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", downloadNotification.groupId)
            // With notification id 42, the pause intent gets request code 42 + 0 = 42 and the
            // cancel intent gets 42 + 4 = 46.
            val actionTypeVal = when (actionType) {
                DownloadNotification.ActionType.PAUSE -> 0
                DownloadNotification.ActionType.RESUME -> 1
                DownloadNotification.ActionType.DELETE -> 2
                DownloadNotification.ActionType.CANCEL -> 4
                DownloadNotification.ActionType.RETRY -> 5
                else -> -1
            }
            intent.putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionTypeVal)
            // Android tells PendingIntents apart by request code and intent, not extras, so a
            // request code taken from the notification and the action keeps each action's
            // PendingIntent from replacing another's. FLAG_CANCEL_CURRENT drops any earlier one
            // with the same code.
            val requestCode = downloadNotification.notificationId + actionTypeVal
            return PendingIntent.getBroadcast(appContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        }
    }

    /**
     * Removes one download's posting and builder, and when a stored entry existed, rebuilds its
     * group so the summary and the 1011 progress reflect the change. An id with no stored entry,
     * such as the 1011 that postNotificationUpdate passes, is only cancelled and its builder
     * dropped.
     */
    override fun cancelNotification(notificationId: Int) {
        synchronized(notifications) {
            notificationManager.cancel(notificationId)
            builders.remove(notificationId)
            val notification = notifications[notificationId]
            if (notification != null) {
                notifications.remove(notificationId)
                updateGroupNotifications(notification.groupId)
            }
        }
    }

    /**
     * Cancels every active entry, removes it through the iterator so the map can change while it
     * is walked, and rebuilds that entry's group each time.
     */
    override fun cancelOngoingNotifications() {
        synchronized(notifications) {
            val notificationsIterator = notifications.values.iterator()
            while (notificationsIterator.hasNext()) {
                val next = notificationsIterator.next()
                if (next.isActive) {
                    notificationManager.cancel(next.notificationId)
                    builders.remove(next.notificationId)
                    notificationsIterator.remove()
                    updateGroupNotifications(next.groupId)
                }
            }
        }
    }

    /**
     * Fetch's entry point for each download update. The entry for the download id is created or
     * refreshed with the latest download, speed and ETA, then stored back. A cancelled download
     * takes down the 1011 progress notification and the group's posting, anything else rebuilds
     * the group, and the method returns true.
     */
    override fun postNotificationUpdate(download: Download, etaInMilliSeconds: Long, bytesPerSecond: Long): Boolean {
        synchronized(notifications) {
            // The download id doubles as the notification id, so one download maps to one entry
            // and one posting.
            val downloadNotification = notifications[download.id] ?: DownloadNotification(download)
            downloadNotification.notificationId = download.id
            downloadNotification.groupId = download.group
            downloadNotification.download = download
            downloadNotification.downloadedBytesPerSecond = bytesPerSecond
            downloadNotification.etaInMilliSeconds = etaInMilliSeconds
            notifications[download.id] = downloadNotification
            if (downloadNotification.isCancelled) {
                cancelNotification(1011)
                cancelNotification(download.group)
            } else {
                updateGroupNotifications(download.group)
            }
        }
        return true
    }

    /**
     * Returns the cached builder for the id, or a new one on the single channel, and resets it on
     * every call so fields from an earlier use are overwritten. The end state is a
     * minimum-priority, public, silent summary in the given group with an indeterminate bar, and
     * callers then overwrite what they need.
     */
    open fun getBuilder(id: Int, notificationGroup: Int): NotificationCompat.Builder {
        synchronized(notifications) {
            val notificationBuilder = builders[id]
            val builder = notificationBuilder ?: NotificationCompat.Builder(
                appContext,
                getChannelId(
                    id,
                    appContext
                )
            )
            builders[id] = builder
            builder.setGroup(id.toString())
            builder.setProgress(0, 0, false)
            builder.setContentTitle(null)
            builder.setContentText(null)
            builder.setContentIntent(null)
            builder.setGroupSummary(true)
            builder.setOngoing(false)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setPriority(-2)
            builder.setSound(null)
            builder.setVibrate(null)
            builder.setGroup(notificationGroup.toString())
            // A placeholder bar at 50 of 100, indeterminate, until bindNotification or
            // GroupProgressListener sets real progress.
            builder.setProgress(100, 50, true)
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            return builder
        }
    }

    /**
     * When the interval is positive, this sets or clears a wake-up alarm that sends the
     * NOTIFICATION_CHECK broadcast carrying the id. The earlier alarm for the id is cancelled
     * first, and a new one is set only when isQueuing is true.
     */
    open fun scheduleNotificationCheck(
        id: Int,
        notificationGroup: Int,
        isQueuing: Boolean
    ) {
        synchronized(notifications) {
            // The interval stays 0 until setProgressReportingIntervalInMillis sets it, and while it
            // is 0 no alarm is scheduled or cancelled.
            if (getCheckInterval() > 0) {
                val intent = Intent("com.tonyodev.fetch2.action.NOTIFICATION_CHECK")
                intent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_ID", id)
                // Using the id as request code keeps one alarm per notification, and
                // FLAG_CANCEL_CURRENT replaces an earlier intent with the same code.
                val alarmIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                alarmManager.cancel(alarmIntent)
                if (!isQueuing) {
                    return@synchronized
                }
                // With a 2000 ms interval and the 3000 ms default delay, the check fires 5000 ms
                // from now on the elapsed-realtime clock, which keeps counting during sleep and
                // wakes the device.
                val delay = getCheckInterval() + getCheckDelay(id, notificationGroup)
                val executionTime = SystemClock.elapsedRealtime() + delay
                // From KitKat on, plain set may be batched by the system, so setExact keeps the
                // time exact.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, executionTime, alarmIntent)
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, executionTime, alarmIntent)
                }
            }
        }
    }

    private fun getFileName(notification: DownloadNotification): String {
        val download: Download = notification.download
        // The name falls back from the file uri's last path segment, to the URL's last segment, to
        // the whole URL.
        var uri: String? = download.fileUri.lastPathSegment
        if (uri == null) {
            uri = Uri.parse(download.url).lastPathSegment
        }
        return if (uri == null) {
            download.url
        } else {
            uri.toString()
        }
    }

    private fun getStatusText(
        context: Context,
        notification: DownloadNotification
    ): String {
        // The order matters: completed, failed, paused and queued take priority over the ETA, and a
        // negative ETA shows the plain downloading text.
        return if (notification.isCompleted) {
            context.getString(R.string.fetch_notification_download_complete)
        } else if (notification.isFailed) {
            context.getString(R.string.fetch_notification_download_failed)
        } else if (notification.isPaused) {
            context.getString(R.string.fetch_notification_download_paused)
        } else if (notification.isQueued) {
            context.getString(R.string.fetch_notification_download_starting)
        } else if (notification.etaInMilliSeconds < 0) {
            context.getString(R.string.fetch_notification_download_downloading)
        } else {
            formatEta(
                context,
                notification.etaInMilliSeconds
            )
        }
    }

    /**
     * Splits the ETA into hours, minutes and seconds with integer division, dropping leftover
     * milliseconds. For 3,725,000 ms this gives 3725 s, h = 1, m = 2 and s = 5, so the hours
     * string is used. For 95,000 ms it gives h = 0, m = 1 and s = 35, so the minutes string is
     * used.
     */
    private fun formatEta(context: Context, etaInMilliSeconds: Long): String {
        val seconds = etaInMilliSeconds / 1000
        val h = seconds / 3600
        val m = (seconds - h * 3600) / 60
        val s = seconds - (h * 3600 + m * 60)
        return if (h > 0) {
            context.getString(
                R.string.fetch_notification_download_eta_hrs,
                h,
                m,
                s
            )
        } else if (m > 0) {
            context.getString(
                R.string.fetch_notification_download_eta_min,
                m,
                s
            )
        } else {
            context.getString(
                R.string.fetch_notification_download_eta_sec,
                s
            )
        }
    }

    /**
     * Ignores its arguments and returns one fixed id, so the channel and every builder share a
     * single channel.
     */
    open fun getChannelId(id: Int, context: Context): String {
        return "com.tonyodev.fetch2_audio_dl"
    }

    /**
     * Added to the check interval in scheduleNotificationCheck, and 3000 ms here for every id.
     */
    open fun getCheckDelay(id: Int, notificationGroup: Int): Long {
        return DEFAULT_CHECK_DELAY.toLong()
    }

    // Refreshes the shared progress notification (id 1011) from the group's progress
    class GroupProgressListener constructor(
        private val builder: NotificationCompat.Builder,
        private val outer: FetchRequestListener,
        id: Int
    ) : com.tonyodev.fetch2core.Func<FetchGroup> {
        /**
         * Progress is 0 for an empty group, and a progress of 0 also makes the bar indeterminate,
         * so a group that has not advanced shows a moving bar. The first download's tag, or a
         * placeholder, becomes the subtext and part of the content text, and the result is posted
         * under 1011 with the activity's tap intent.
         */
        override fun call(group: FetchGroup) {
            val progress = if (group.downloads.isNotEmpty())
                group.groupDownloadProgress else 0
            builder.setProgress(100, progress, progress == 0)
            val firstDownload = group.downloads.firstOrNull()
            val tag = firstDownload?.tag ?: "   **   "
            builder.setSubText(tag)
            builder.setContentText("Downloading $tag - audio")
            builder.setContentIntent(outer.contentIntent)
            outer.notificationManager.notify(1011, builder.build())
        }
    }

    companion object {
        private const val DEFAULT_CHECK_DELAY = 3000
    }
}
