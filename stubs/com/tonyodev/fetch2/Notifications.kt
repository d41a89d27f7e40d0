// Stand-in for Fetch's notification parts: the notification manager the app implements (l), the
// state of one download's notification, and the receiver of its pause/resume/cancel actions.
package com.tonyodev.fetch2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** a(interval) sets the progress interval, a(id) cancels a notification, a() the ongoing ones, a(download, eta, bps) posts an update. */
interface l {
    fun a(checkInterval: Long)
    fun a(notificationId: Int)
    fun a()
    fun a(download: Download, etaInMilliSeconds: Long, bytesPerSecond: Long): Boolean
}

class DownloadNotification(private var download: Download) {
    enum class ActionType { PAUSE, RESUME, CANCEL, DELETE, RETRY, PAUSE_ALL, RESUME_ALL, CANCEL_ALL, DELETE_ALL, RETRY_ALL }

    private var groupId = 0
    private var notificationId = 0
    private var etaInMilliSeconds = -1L
    private var downloadedBytesPerSecond = -1L

    fun a() = download
    fun a(download: Download) { this.download = download }
    fun A() = groupId
    fun a(groupId: Int) { this.groupId = groupId }
    fun B() = notificationId
    fun b(notificationId: Int) { this.notificationId = notificationId }
    fun z() = etaInMilliSeconds
    fun b(eta: Long) { etaInMilliSeconds = eta }
    fun a(bytesPerSecond: Long) { downloadedBytesPerSecond = bytesPerSecond }
    /** Progress indeterminate: the size is not known. */
    fun C() = download.total < 0
    /** Active and ongoing: queued or downloading. */
    fun D() = G() || K()
    fun I() = D()
    fun E() = download.status == Status.CANCELLED
    fun F() = download.status == Status.COMPLETED
    fun G() = download.status == Status.DOWNLOADING
    fun H() = download.status == Status.FAILED
    fun J() = download.status == Status.PAUSED
    fun K() = download.status == Status.QUEUED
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
