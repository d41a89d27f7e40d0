// Stand-in for Fetch's listeners: the events of single downloads. A FetchGroupListener gets the
// same events again with the group id first and the group last.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

interface FetchListener {
    fun onCompleted(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onAdded(download: Download)
    fun onWaitingNetwork(download: Download)
    fun onResumed(download: Download)
    fun onPaused(download: Download)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

interface FetchGroupListener : FetchListener {
    fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onProgress(groupId: Int, download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long, fetchGroup: FetchGroup)
    fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup)
    fun onQueued(groupId: Int, download: Download, waitingOnNetwork: Boolean, fetchGroup: FetchGroup)
    fun onDownloadBlockUpdated(groupId: Int, download: Download, downloadBlock: DownloadBlock, totalBlocks: Int, fetchGroup: FetchGroup)
    fun onStarted(groupId: Int, download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int, fetchGroup: FetchGroup)
    fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onWaitingNetwork(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onResumed(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onPaused(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onCancelled(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onRemoved(groupId: Int, download: Download, fetchGroup: FetchGroup)
    fun onDeleted(groupId: Int, download: Download, fetchGroup: FetchGroup)
}
