/*
 * Shows one download row per book of the current bible's audio-enabled parts and keeps each row's
 * progress and status in step with that book's download group. createDownloadItems builds the
 * rows, and each group is keyed by its book's hashCode(). A row starts as QUEUED if a saved
 * preference marks it as requested, then takes its state from the download manager's stored group.
 * 500 ms after creation, a group listener maps each progress or completion event back to its row
 * through resolveStatus and refreshes the row on the UI thread. onDestroy detaches the adapter and
 * removes that listener under the same open-and-registered check.
 */
package com.raltetra.bible

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchGroupListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import dm.audiostreamer.AudioStreamingManager
import et.tigrinya.tigrigna.bible.R

class AudioDownloadActivity : BaseActivity() {

    /**
     * Created in onCreate; onDestroy clears its activity, bible and items references but keeps the
     * adapter object itself.
     */
    private var adapter: DownloadListAdapter? = null
    /**
     * Stays null unless the delayed block in onCreate registers a listener; onDestroy removes it
     * only when it is non-null.
     */
    private var fetchListener: FetchGroupListener? = null

    /**
     * Shared by the activity's listener and createDownloadItems, so rows built at startup and rows
     * updated by events reach the same status.
     */
    companion object StatusMapper {
        // Derives a single status from the states of the downloads in a fetch group
        fun resolveStatus(fetchGroup: FetchGroup): Status? = when {
            // An empty group gives null rather than NONE, so a row keeps no status at all for a
            // book with nothing enqueued.
            fetchGroup.downloads.isEmpty() -> null
            // Checks run in priority order. Example: 3 downloads with 1 downloading and 2 failed
            // give DOWNLOADING, and only with nothing active, paused or queued do failures count.
            fetchGroup.downloadingDownloads.isNotEmpty() -> Status.DOWNLOADING
            fetchGroup.pausedDownloads.isNotEmpty() -> Status.PAUSED
            fetchGroup.queuedDownloads.isNotEmpty() -> Status.QUEUED
            // Completed only when every download in the group is completed; a partly completed
            // group with none active, paused or queued falls through to the failed, cancelled or
            // NONE checks.
            fetchGroup.completedDownloads.size == fetchGroup.downloads.size -> Status.COMPLETED
            // Example: 3 downloads, 2 completed and 1 failed, are not all completed, so the result
            // is FAILED.
            fetchGroup.failedDownloads.isNotEmpty() -> Status.FAILED
            fetchGroup.cancelledDownloads.isNotEmpty() -> Status.CANCELLED
            else -> Status.NONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any use of App.instance below, which supplies the position, preferences
        // and download manager.
        App.ensureInitialized()
        setContentView(R.layout.activity_audio_download)

        val recyclerView = findViewById<RecyclerView>(R.id.audio_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Inside apply, bible and items are the adapter's own properties, so createDownloadItems
        // receives the bible just set on the adapter.
        adapter = DownloadListAdapter().apply {
            bible = App.instance.position.bible
            activity = this@AudioDownloadActivity
            // The items are built before the adapter is assigned, so a group lookup that calls
            // back earlier finds adapter null and skips the refresh; the row still holds the
            // values when bound.
            items = createDownloadItems(bible!!)

            // The header becomes the metadata title followed by " Audio" and keeps the layout's
            // text if the metadata or title is missing.
            bible?.let { bible ->
                bible.metadata?.let { metadata ->
                    metadata.title?.let { title ->
                        findViewById<TextView>(R.id.main_title).text = "$title Audio"
                    }
                }
            }
        }

        // Setup buttons
        val downloadAllBtn = findViewById<AppCompatButton>(R.id.dl_all)
        downloadAllBtn.text = getString(R.string.whole_bible)
        // Each of the three buttons opens the same kind of confirmation dialog and differs only in
        // which pair of adapter methods its neutral and positive choices call.
        downloadAllBtn.setOnClickListener {
            MaterialDialog.Builder(this@AudioDownloadActivity).apply {
                title(R.string.confirm)
                content("Download audio for whole bible?")
                negativeText("Back")
                neutralText("PAUSE ALL")
                onNeutral(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.pauseAll() })
                positiveText("Download All")
                onPositive(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.startAll() })
                show()
            }
        }

        val downloadNTBtn = findViewById<AppCompatButton>(R.id.dl_nt)
        // This button is labelled with the name of the bible's second part, and its dialog calls
        // pauseRemaining and startRemaining.
        downloadNTBtn.text = adapter?.bible?.parts?.get(1)?.name
        downloadNTBtn.setOnClickListener {
            MaterialDialog.Builder(this@AudioDownloadActivity).apply {
                title(R.string.confirm)
                content("Download audio for ${downloadNTBtn.text}?")
                negativeText("Back")
                neutralText("PAUSE ALL")
                onNeutral(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.pauseRemaining() })
                positiveText("Download")
                onPositive(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.startRemaining() })
                show()
            }
        }

        val downloadOTBtn = findViewById<AppCompatButton>(R.id.dl_ot)
        // This button is labelled with the name of the first part, and its dialog calls
        // pauseFirstBatch and startFirstBatch.
        downloadOTBtn.text = adapter?.bible?.parts?.get(0)?.name
        downloadOTBtn.setOnClickListener {
            MaterialDialog.Builder(this@AudioDownloadActivity).apply {
                title(R.string.confirm)
                content("Download audio for ${downloadOTBtn.text}?")
                negativeText("Back")
                neutralText("PAUSE ALL")
                onNeutral(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.pauseFirstBatch() })
                positiveText("Download")
                onPositive(MaterialDialog.SingleButtonCallback { _, _ -> adapter?.startFirstBatch() })
                show()
            }
        }

        // Set up warning banner click behavior
        findViewById<TextView>(R.id.download_warning).setOnClickListener(FadeOutClickListener)

        // Set the adapter
        val audioList = findViewById<RecyclerView>(R.id.audio_rv)
        audioList.adapter = adapter

        // Disable the default item animator
        findViewById<RecyclerView>(R.id.audio_rv).itemAnimator = null

        val wifiOnlySwitch = findViewById<SwitchCompat>(R.id.wifi_only_switch)

        // Shows the saved Wi-Fi-only choice, default false, before the listener is attached, so
        // setting it here saves nothing.
        wifiOnlySwitch.isChecked =
            App.instance.preferences.getBoolean(App.wifiOnlyPrefKey, false)

        wifiOnlySwitch.setOnCheckedChangeListener(WifiOnlyCheckedListener)

        // Keep the list items in sync with the progress of their fetch groups
        findViewById<RecyclerView>(R.id.audio_rv).postDelayed({
            // The listener is only registered when the download manager is open and the screen is not destroyed,
            // and onDestroy removes it under the same check; both sides must keep this
            // condition in step.
            AudioStreamingManager.getInstance(App.instance)?.let { streamer ->
                if (streamer.fetch?.isClosed == false && !isDestroyed) {
                    // Only the grouped onCompleted and onProgress handlers act; every other
                    // callback is left empty.
                    fetchListener = object : FetchGroupListener {
                        override fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {
                            // Rows are found by comparing the book's hashCode() with the group id,
                            // the same key createDownloadItems passes to getFetchGroup; events for
                            // groups with no matching row are ignored.
                            adapter?.items?.firstOrNull { it.book.hashCode() == fetchGroup.id }?.let { item ->
                                item.progress = if (fetchGroup.downloads.isEmpty()) 0 else fetchGroup.groupDownloadProgress
                                // Progress is set first so the 100 check below sees the value from
                                // this event.
                                item.status = resolveStatus(fetchGroup)
                                // Once a book reaches 100, its name is dropped from the queued
                                // books and its group's notification is cancelled.
                                if (item.progress == 100) {
                                    // Keyed by the same group id, so later events for this book
                                    // find no entry in the map.
                                    App.instance.audioGroupNameMap.remove(fetchGroup.id)
                                    streamer.fetch?.fetchConfiguration?.fetchNotificationManager?.cancelNotification(fetchGroup.id)
                                }
                                // Row changes are posted to the UI thread, because the adapter
                                // refresh touches views.
                                runOnUiThread { adapter?.refreshItem(item) }
                            }
                        }
                        override fun onProgress(groupId: Int, download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long, fetchGroup: FetchGroup) {
                            // Same lookup as onCompleted, without the removal at 100, so a group
                            // passing 100 through progress events alone keeps its map entry and
                            // notification.
                            adapter?.items?.firstOrNull { it.book.hashCode() == fetchGroup.id }?.let { item ->
                                item.progress = if (fetchGroup.downloads.isEmpty()) 0 else fetchGroup.groupDownloadProgress
                                item.status = resolveStatus(fetchGroup)
                                runOnUiThread { adapter?.refreshItem(item) }
                            }
                        }
                        override fun onCompleted(download: Download) {}
                        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
                        override fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup) {}
                        override fun onError(download: Download, error: Error, throwable: Throwable?) {}
                        override fun onQueued(groupId: Int, download: Download, waitingOnNetwork: Boolean, fetchGroup: FetchGroup) {}
                        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
                        override fun onDownloadBlockUpdated(groupId: Int, download: Download, downloadBlock: DownloadBlock, totalBlocks: Int, fetchGroup: FetchGroup) {}
                        override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
                        override fun onStarted(groupId: Int, download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int, fetchGroup: FetchGroup) {}
                        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
                        override fun onAdded(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onAdded(download: Download) {}
                        override fun onWaitingNetwork(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onWaitingNetwork(download: Download) {}
                        override fun onResumed(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onResumed(download: Download) {}
                        override fun onPaused(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onPaused(download: Download) {}
                        override fun onCancelled(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onCancelled(download: Download) {}
                        override fun onRemoved(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onRemoved(download: Download) {}
                        override fun onDeleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun onDeleted(download: Download) {}
                    }.also { listener ->
                        streamer.fetch?.addListener(listener)
                    }
                }
            }
        }, 500)
    }

    /**
     * A single shared object; every view it handles fades to alpha 0 over 300 ms and is then
     * removed from layout with GONE.
     */
    object FadeOutClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            v?.animate()?.alpha(0f)?.setDuration(300)?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // Runs when the fade ends, so the banner stays in layout while it is still
                    // visible.
                    v.visibility = View.GONE
                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
            })
        }
    }

    /**
     * The adapter's references are cleared and it is detached from the list, so later callbacks
     * that reach it through adapter?. find no items and refresh nothing.
     */
    override fun onDestroy() {
        super.onDestroy()

        adapter?.apply {
            activity = null
            bible = null
            items = null
        }

        findViewById<RecyclerView>(R.id.audio_rv).adapter = null

        // Mirrors the check used at registration: the listener is removed only while the download
        // manager is open.
        AudioStreamingManager.getInstance(App.instance)?.let { streamer ->
            if (!streamer.fetch.isClosed) fetchListener?.also {
                streamer.fetch.removeListener(it)
            }
        }
    }

    /**
     * Returns one row per book of each part whose hasAudio is set, in part and book order; books
     * are left out when getInstance yields null.
     */
    fun createDownloadItems(bible: Bible): ArrayList<AudioDownloadItem> {
        val items = ArrayList<AudioDownloadItem>()
        val preferences = App.instance.preferences
        for (part in bible.parts) {
            if (part.hasAudio) {
                for (book in part.books) {
                    AudioStreamingManager.getInstance(App.instance)?.let { streamer ->
                        val bookNumber = book.number.toAbsoluteBookIndex(part.position, bible) + 1
                        // Books whose download was requested before start out as queued
                        val requested = preferences.getBoolean(
                            "book_audio_download_requested:" + bible.name + "_" + bookNumber, false)
                        // Example: a book whose one-based absolute number is 1 reads the key
                        // ending in the bible name plus "_1"; if that key is true, the row starts
                        // QUEUED with progress 0.
                        val item = AudioDownloadItem("", 0, book, requested, if (requested) Status.QUEUED else null)
                        // A closed download manager leaves the row at its preference-based state
                        // with no group lookup.
                        if (!streamer.fetch.isClosed) {
                            // The group state arrives through a callback, so the row may be
                            // returned and shown before its progress and status are filled in.
                            streamer.fetch.getFetchGroup(book.hashCode(), object : Func<FetchGroup> {
                                override fun call(fetchGroup: FetchGroup) {
                                    // An empty group gives 0 rather than the library's group
                                    // progress value, matching the listener's rule.
                                    item.progress = if (fetchGroup.downloads.isEmpty()) 0 else fetchGroup.groupDownloadProgress
                                    item.status = resolveStatus(fetchGroup)
                                    adapter?.refreshItem(item)
                                }
                            })
                        }
                        // The row is added at once, before the asynchronous lookup has filled it
                        // in.
                        items.add(item)
                    }
                }
            }
        }
        return items
    }

    /**
     * A single shared object, so it reads App.instance on each change instead of holding any
     * screen state.
     */
    object WifiOnlyCheckedListener: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val app = App.instance
            // apply() writes the preference asynchronously; the switch state is saved whether or
            // not the download manager is open.
            app.preferences.edit().putBoolean(App.wifiOnlyPrefKey, isChecked).apply()
            val streamer = AudioStreamingManager.getInstance(app)
            // The preference is saved even when the download manager is closed; the network type is
            // only pushed to it while it is open.
            if (!streamer.fetch.isClosed)
                // A checked switch sets the global network type to WIFI_ONLY; an unchecked switch
                // sets it to GLOBAL_OFF.
                streamer.fetch.setGlobalNetworkType(if (isChecked) NetworkType.WIFI_ONLY else NetworkType.GLOBAL_OFF)
        }
    }
}
