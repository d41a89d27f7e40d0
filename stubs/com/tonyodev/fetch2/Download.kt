// Stand-in for Fetch's download records: the states of a download, its network rule and error,
// one download (a url fetched to a file, kept in the manager's store) and a group of downloads.
package com.tonyodev.fetch2

import android.net.Uri
import java.io.File

enum class Status { NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED }

enum class NetworkType { GLOBAL_OFF, ALL, WIFI_ONLY }

enum class Error { NONE, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR }

class Download(val id: Int, val namespace: String, val url: String, val file: String, val group: Int,
               val tag: String?, val created: Long) {
    var status = Status.NONE
    var error = Error.NONE
    var downloaded = 0L
    /** Bytes of the whole file, -1 while unknown. */
    var total = -1L

    /** Percent done, -1 while the size is unknown. */
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> -1
        }

    /** The file as a uri. */
    val fileUri: Uri get() = Uri.fromFile(File(file))

    fun copy() = Download(id, namespace, url, file, group, tag, created).also {
        it.status = status
        it.error = error
        it.downloaded = downloaded
        it.total = total
    }
}

/** The downloads of one group, all of them and by status. */
class FetchGroup(val id: Int, val downloads: List<Download>) {
    private fun with(status: Status) = downloads.filter { it.status == status }
    val downloadingDownloads get() = with(Status.DOWNLOADING)
    val pausedDownloads get() = with(Status.PAUSED)
    val queuedDownloads get() = with(Status.QUEUED)
    val completedDownloads get() = with(Status.COMPLETED)
    val cancelledDownloads get() = with(Status.CANCELLED)
    val failedDownloads get() = with(Status.FAILED)

    /** The mean progress of the downloads (unknown counts 0), 0 for an empty group. */
    val groupDownloadProgress: Int
        get() = if (downloads.isEmpty()) 0 else downloads.sumOf { maxOf(it.progress, 0) } / downloads.size
}
