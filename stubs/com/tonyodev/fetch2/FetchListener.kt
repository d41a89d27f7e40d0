// Stand-in for Fetch's listeners, with the member names the app overrides. Single-download events:
// a(d) completed, a(d, eta, bytesPerSecond) progress, a(d, error, e) error, a(d, waitingNetwork)
// queued, a(d, block, n) block updated, a(d, blocks, n) started, b added, c waiting for network,
// d resumed, e paused, f cancelled, g removed, h deleted. A FetchGroupListener gets the same events
// again with the group id first and the group last.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

interface FetchListener {
    fun a(download: Download)
    fun a(download: Download, downloaded: Long, total: Long)
    fun a(download: Download, error: Error, e: Throwable?)
    fun a(download: Download, value: Boolean)
    fun a(download: Download, downloadBlock: DownloadBlock, index: Int)
    fun a(download: Download, downloadBlocks: List<DownloadBlock>, index: Int)
    fun b(download: Download)
    fun c(download: Download)
    fun d(download: Download)
    fun e(download: Download)
    fun f(download: Download)
    fun g(download: Download)
    fun h(download: Download)
}

interface FetchGroupListener : FetchListener {
    fun a(id: Int, download: Download, fetchGroup: FetchGroup)
    fun a(id: Int, download: Download, downloaded: Long, total: Long, fetchGroup: FetchGroup)
    fun a(id: Int, download: Download, error: Error, e: Throwable?, fetchGroup: FetchGroup)
    fun a(id: Int, download: Download, value: Boolean, fetchGroup: FetchGroup)
    fun a(id: Int, download: Download, downloadBlock: DownloadBlock, index: Int, fetchGroup: FetchGroup)
    fun a(id: Int, download: Download, downloadBlocks: List<DownloadBlock>, index: Int, fetchGroup: FetchGroup)
    fun b(id: Int, download: Download, fetchGroup: FetchGroup)
    fun c(id: Int, download: Download, fetchGroup: FetchGroup)
    fun d(id: Int, download: Download, fetchGroup: FetchGroup)
    fun e(id: Int, download: Download, fetchGroup: FetchGroup)
    fun f(id: Int, download: Download, fetchGroup: FetchGroup)
    fun g(id: Int, download: Download, fetchGroup: FetchGroup)
    fun h(id: Int, download: Download, fetchGroup: FetchGroup)
}
