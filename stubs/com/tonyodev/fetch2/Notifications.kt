// Stand-in for Fetch's notification parts: the notification manager the app implements, the
// state of one download's notification, and the receiver of its pause/resume/cancel actions.
package com.tonyodev.fetch2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

interface FetchNotificationManager {
    fun setProgressReportingIntervalInMillis(checkInterval: Long)
    fun cancelNotification(notificationId: Int)
    fun cancelOngoingNotifications()
    fun postNotificationUpdate(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long): Boolean
}

class DownloadNotification(var download: Download) {
    enum class ActionType { PAUSE, RESUME, CANCEL, DELETE, RETRY, PAUSE_ALL, RESUME_ALL, CANCEL_ALL, DELETE_ALL, RETRY_ALL }

    var groupId = 0
    var notificationId = 0
    var etaInMilliSeconds = -1L
    var downloadedBytesPerSecond = -1L

    /** The size is not known. */
    val isProgressIndeterminate get() = download.total < 0
    /** Queued or downloading. */
    val isActive get() = isDownloading || isQueued
    val isOnGoingNotification get() = isActive
    val isCancelled get() = download.status == Status.CANCELLED
    val isCompleted get() = download.status == Status.COMPLETED
    val isDownloading get() = download.status == Status.DOWNLOADING
    val isFailed get() = download.status == Status.FAILED
    val isPaused get() = download.status == Status.PAUSED
    val isQueued get() = download.status == Status.QUEUED
}

/** Applies a notification action (0 pause, 1 resume, 2 delete, 4 cancel, 5 retry) to its download. */
class FetchNotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val fetch = Fetch.Impl.forNamespace(intent.getStringExtra("com.tonyodev.fetch2.extra.NAMESPACE")) ?: return
        val id = intent.getIntExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", -1)
        when (intent.getIntExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", -1)) {
            0 -> fetch.pause(id)
            1 -> fetch.resume(id)
            2 -> fetch.delete(id)
            4 -> fetch.cancel(id)
            5 -> fetch.retry(id)
        }
    }
}
