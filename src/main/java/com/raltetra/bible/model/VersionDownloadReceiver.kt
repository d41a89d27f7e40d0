/*
 * Keeps only completions of downloads the tracker knows that carry the version prefix. Installing
 * runs on a background executor while goAsync keeps the broadcast alive. The tracker is told on
 * the main thread, and only then is the broadcast finished. Failed downloads skip the install but
 * still notify the tracker.
 */
package com.raltetra.bible.model

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hears DownloadManager's completions: installs a finished version download, then tells
 * DownloadTracker's listener.
 */
class VersionDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val tracker = DownloadTracker.instance
        val name = tracker.entriesById[id]?.name ?: return
        if (!name.startsWith(VersionsActivity.DOWNLOAD_PREFIX)) return
        val done = tracker.getStatusById(id) == DownloadManager.STATUS_SUCCESSFUL
        val pending = goAsync()
        BackgroundExecutor.execute {
            if (done) VersionsActivity.install(name.removePrefix(VersionsActivity.DOWNLOAD_PREFIX))
            MainThread.post {
                tracker.dispatchCompletion(id, name)
                pending.finish()
            }
        }
    }
}
