/*
 * Drives a RecyclerView of per-book audio downloads. Each AudioDownloadItem row shows its book,
 * chapter count, a status label and a circular progress bar colored by the item's Fetch Status.
 * Every download action goes through the AudioStreamingManager singleton's Fetch instance, and the
 * book's hashCode serves as both the Fetch group id and the key into
 * App.instance.audioGroupNameMap, so start, pause, cancel and delete for one book all address the
 * same group. Batch methods start or pause the first part's items, the rest, or all of them under
 * a shared lock. Row buttons and MaterialDialog choices run single-item actions on
 * BackgroundExecutor and then post a row redraw to the main thread; actions write item.status
 * directly and onBindViewHolder reads it back, so a row shows the last status written.
 */
package com.raltetra.bible

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.MainThread
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import dm.audiostreamer.MediaMetaData
import dm.audiostreamer.AudioStreamingManager
import et.tigrinya.tigrigna.bible.R
import java.util.ArrayList

/**
 * items, bible and activity are set from outside and read at call time. A missing bible changes
 * the batch split and the part lookup, and a missing activity means the settings dialogs are not
 * shown.
 */
class DownloadListAdapter : RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder>() {
    init {
        // Looked up but not kept
        ContextCompat.getColor(App.instance, R.color.md_orange_800)
    }

    /**
     * Progress color for CANCELLED rows. The colors below are for DOWNLOADING and COMPLETED rows,
     * plus a default for every other status.
     */
    private val cancelledColor = ContextCompat.getColor(App.instance, R.color.md_red_600)

    private val downloadingColor = ContextCompat.getColor(App.instance, R.color.md_blue_600)

    /**
     * Default progress color, set first on every bind and kept by statuses that pick no other
     * color, such as FAILED, QUEUED and PAUSED.
     */
    private val defaultColor = Color.parseColor("#79999999")

    private val completedColor = ContextCompat.getColor(App.instance, R.color.md_green_600)

    /**
     * Held only by the batch methods; the single-item paths started from clicks and dialogs do not
     * take it.
     */
    private val lock = Any()
    /**
     * Replacing the list redraws every row. Changing the list's contents in place sends no
     * notification, so such changes show only after refreshItem or another notify call.
     */
    var items: ArrayList<AudioDownloadItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Read for the batch split, for the part position in startItem and for the media list in
     * resetDownload.
     */
    var bible: Bible? = null

    /**
     * The settings dialogs are built on this activity, and no dialog opens while it is null.
     */
    var activity: Activity? = null

    /** Items before this index are the books of the first part. */
    private val firstBatchSize get() = bible?.parts?.firstOrNull()?.books?.size ?: 39

    // Starts the first part's items
    fun startFirstBatch() {
        // Example: with bible null the split is 39, so for a list of 66 items this starts indices
        // 0 to 38, and startRemaining starts 39 to 65.
        synchronized(lock) {
            items?.forEachIndexed { index, item ->
                if (firstBatchSize > index) {
                    // startItem submits only items whose status is null, NONE, PAUSED, CANCELLED
                    // or FAILED. Queued, downloading, added or completed items are left as they
                    // are but still redrawn.
                    startItem(item, index)
                    notifyItemChanged(index)
                }
            }
        }
    }

    fun startAll() {
        synchronized(lock) {
            // Each item is started and redrawn in index order while the lock is held. The
            // FirstBatch and Remaining variants do the same over one side of the split.
            items?.forEachIndexed { index, item ->
                startItem(item, index)
                notifyItemChanged(index)
            }
        }
    }

    fun pauseAll() {
        synchronized(lock) {
            // pauseDownload skips Fetch when it is closed, yet every row is still redrawn.
            items?.forEachIndexed { index, item ->
                pauseDownload(item)
                notifyItemChanged(index)
            }
        }
    }

    fun pauseRemaining() {
        synchronized(lock) {
            // The items after the first part's.
            items?.forEachIndexed { index, item ->
                if (firstBatchSize <= index) {
                    pauseDownload(item)
                    notifyItemChanged(index)
                }
            }
        }
    }

    // Pauses the first part's items
    fun pauseFirstBatch() {
        synchronized(lock) {
            items?.forEachIndexed { index, item ->
                if (firstBatchSize > index) {
                    pauseDownload(item)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * The name mapping is removed before the closed check, so with a closed Fetch the book leaves
     * audioGroupNameMap while its status stays unchanged. Otherwise the whole group is paused and
     * the item is marked PAUSED without waiting for Fetch to confirm.
     */
    private fun pauseDownload(item: AudioDownloadItem) {
        val audioStreamer = AudioStreamingManager.getInstance(App.instance)
        App.instance.audioGroupNameMap.remove(item.book.hashCode())
        if (audioStreamer.fetch.isClosed) return
        audioStreamer.fetch.pauseGroup(item.book.hashCode())
        item.status = Status.PAUSED
    }

    /**
     * Resumes the book's existing Fetch group and marks it QUEUED. Unlike startItem it adds no new
     * requests, so it only resumes a group that was already submitted. With a closed Fetch nothing
     * changes, not even audioGroupNameMap.
     */
    private fun enqueueDownload(item: AudioDownloadItem) {
        val audioStreamer = AudioStreamingManager.getInstance(App.instance)
        if (audioStreamer.fetch.isClosed) return
        App.instance.audioGroupNameMap.put(item.book.hashCode(), item.book.name)
        audioStreamer.fetch.resumeGroup(item.book.hashCode())
        item.status = Status.QUEUED
    }

    fun startRemaining() {
        synchronized(lock) {
            // Same split as pauseRemaining.
            items?.forEachIndexed { index, item ->
                if (firstBatchSize <= index) {
                    startItem(item, index)
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Finds the index by equality, which gives -1 when items is null or the item is absent. It
     * restarts the item through startItem, whose status check accepts the CANCELLED and FAILED
     * items that RETRY is shown for.
     */
    private fun retryDownload(item: AudioDownloadItem) {
        startItem(item, items?.indexOf(item) ?: -1)
    }

    /**
     * Same order as pauseDownload: the name mapping goes first, then, if Fetch is open, the group
     * is cancelled and the item is marked CANCELLED, which onBindViewHolder draws in
     * cancelledColor.
     */
    private fun cancelDownload(item: AudioDownloadItem) {
        App.instance.audioGroupNameMap.remove(item.book.hashCode())
        val audioStreamer = AudioStreamingManager.getInstance(App.instance)
        if (audioStreamer.fetch.isClosed) return
        audioStreamer.fetch.cancelGroup(item.book.hashCode())
        item.status = Status.CANCELLED
    }

    override fun getItemCount(): Int {
        // A null list shows as empty.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.audio_download_list,
                parent, false)
        return DownloadViewHolder(itemView)
    }

    /**
     * Holders are recycled, so the shared fields are reset to defaults first and each status
     * branch then overrides only what differs. statusText has no default and is set inside the
     * branches.
     */
    override fun onBindViewHolder(vh: DownloadViewHolder, position: Int) {
        items?.get(position)?.also {
            vh.shortName.text = it.book.name
            vh.longName.text = "Ch: ${it.book.chapterCount}"
            vh.downloadButton.setImageResource(R.drawable.ic_download_small)
            vh.progressBar.progressColor = defaultColor
            // The bar animates only while the item is DOWNLOADING or QUEUED.
            vh.progressBar.setRunning(it.status == Status.DOWNLOADING ||
                    it.status == Status.QUEUED)
            // A queued item with no progress is drawn at 1 so the bar shows a sliver. For example,
            // QUEUED with progress 0 gives 1.0f, while progress 40 gives 40.0f; the QUEUED branch
            // below applies the same rule again.
            vh.progressBar.setProgress(if (it.progress == 0 && it.status == Status.QUEUED) {
                1.0f
            } else {
                it.progress.toFloat()
            })
            vh.downloadButton.visibility = View.VISIBLE
            val loadingStatus = "CH: ${it.book.chapterCount}"
            // null and NONE both read NOT STARTED. Statuses with no branch keep the defaults set
            // above.
            when (it.status) {
                null -> {
                    vh.statusText.text = "NOT STARTED"
                }
                Status.DOWNLOADING -> {
                    vh.progressBar.progressColor = downloadingColor
                    vh.downloadButton.setImageResource(R.drawable.ic_running_small)
                    vh.statusText.text = "DOWNLOADING"
                }
                Status.FAILED -> {
                    vh.downloadButton.setImageResource(R.drawable.ic_error_small)
                    vh.statusText.text = "FAILED"
                    vh.progressBar.progressColor = defaultColor
                }
                Status.CANCELLED -> {
                    vh.downloadButton.setImageResource(R.drawable.ic_canceled_small)
                    vh.statusText.text = "CANCELED"
                    vh.progressBar.progressColor = cancelledColor
                }
                Status.QUEUED -> {
                    vh.downloadButton.setImageResource(R.drawable.ic_queue_small)
                    vh.progressBar.setProgress(if (it.progress == 0) {
                        1.0f
                    } else {
                        it.progress.toFloat()
                    })
                    vh.progressBar.progressColor = defaultColor
                    vh.statusText.text = "WAITING/QUEUED"
                }
                Status.ADDED -> {
                    vh.downloadButton.setImageResource(R.drawable.ic_queue_small)
                    vh.statusText.text = "ADDED"
                }
                Status.COMPLETED -> {
                    vh.progressBar.progressColor = completedColor
                    vh.downloadButton.setImageResource(R.drawable.ic_hundred_percent_small)
                    vh.statusText.text = "COMPLETED"
                }
                Status.NONE -> {
                    vh.statusText.text = "NOT STARTED"
                }
                Status.PAUSED -> {
                    vh.downloadButton.setImageResource(R.drawable.ic_pused_small)
                    vh.statusText.text = "PAUSED"
                }
                else -> {
                }
            }
        }
    }

    /**
     * Used by the DELETE and Redownload choices in the settings dialogs. Status and progress are
     * cleared before any Fetch call, so the row reads NOT STARTED once it is redrawn.
     */
    private fun resetDownload(item: AudioDownloadItem, restart: Boolean, position: Int) {
        // This media list comes from MediaMetaDataFactory.forChapter rather than MediaUtils. Each
        // entry's request id, taken from createRequest(it, false), is what gets deleted.
        val mediaList = MediaMetaDataFactory.forChapter(bible, item.book)
        item.status = null
        item.progress = 0
        // The chapters' downloads and files are deleted in both cases; only a restart goes on to
        // submit the media again, and that is accepted because a null status passes the check in
        // startDownloadWithMedia.
        AudioStreamingManager.getInstance(App.instance).let { streamer -> mediaList.forEach { streamer.fetch.delete(streamer.createRequest(it, false).id) } }
        if (!restart) return
        val audioStreamer = AudioStreamingManager.getInstance(App.instance)
        val fetch = audioStreamer.fetch
        startDownloadWithMedia(item, mediaList, fetch, audioStreamer, position)
    }

    /**
     * Builds the book's media list with MediaUtils, passing the position of the first part whose
     * books include this book, or 0 when bible or its parts are null. It then hands off to
     * startDownloadWithMedia. A closed Fetch stops it before any list is built.
     */
    fun startItem(item: AudioDownloadItem, position: Int) {
        val audioStreamer = AudioStreamingManager.getInstance(App.instance)
        if (audioStreamer == null || audioStreamer.fetch.isClosed) return
        val mediaList = arrayListOf<MediaMetaData>()
        MediaUtils.buildAudioMediaList(mediaList, item.book, item.book.number, bible, bible?.parts?.first { item.book in it.books }?.position ?: 0)
        val fetch = audioStreamer.fetch
        startDownloadWithMedia(item, mediaList, fetch, audioStreamer, position)
    }

    /**
     * Nothing happens for an empty list. Otherwise the book's name is mapped, and downloadStarted
     * is read from preferences before the flag is written, so it tells whether a download was
     * requested before this call. The flag key comes from the first media entry only.
     */
    fun startDownloadWithMedia(
        item: AudioDownloadItem,
        audioList: ArrayList<MediaMetaData>,
        fetch: Fetch,
        streamer: AudioStreamingManager,
        position: Int
    ) {
        if (audioList.size > 0) {
            App.instance.audioGroupNameMap.put(item.book.hashCode(), item.book.name)
            item.downloadStarted = App.instance.preferences.getBoolean(audioList[0].downloadRequestedKey, false)
            // Only items with no status, NONE, PAUSED, CANCELLED or FAILED are submitted. ADDED,
            // QUEUED, DOWNLOADING and COMPLETED items keep their state.
            if ((item.status == null
                            ) ||
                    (item.status == Status.NONE) ||
                    (item.status == Status.PAUSED) ||
                    (item.status == Status.CANCELLED) ||
                    (item.status == Status.FAILED)
            ) {
                App.instance.preferences.edit().putBoolean(audioList[0].downloadRequestedKey, true).apply()
                // The group is resumed before enqueueDownloads runs, so requests already paused in
                // the book's group are not left paused.
                fetch.resumeGroup(item.book.hashCode())
                streamer.enqueueDownloads(audioList, false, item.book.hashCode(), item.book.name)

                // The callback replaces the status with one resolved from the group's downloads.
                // QUEUED is written just after this request, so whichever of the two assignments
                // runs last decides what the row shows.
                fetch.getFetchGroup(item.book.hashCode(), com.tonyodev.fetch2core.Func<com.tonyodev.fetch2.FetchGroup> {
                    item.status = AudioDownloadActivity.resolveStatus(it)
                })
                item.status = Status.QUEUED
            }
        }
    }

    /**
     * Finds the row by the book's hashCode, the same key used for Fetch groups, so a different
     * AudioDownloadItem instance for the same book still refreshes its row.
     */
    fun refreshItem(item: AudioDownloadItem?) {
        if (item == null) return
        val index = items?.indexOfFirst { it.book.hashCode() == item.book.hashCode() } ?: -1
        notifyItemChanged(index)
    }

    /**
     * Inner, so clicks can read the adapter's items and activity and call its private actions.
     */
    inner class DownloadViewHolder(itemview: View) :
            RecyclerView.ViewHolder(itemview), View.OnClickListener {
        val shortName: TextView = itemview.findViewById(R.id.short_name)
        val statusText: TextView = itemview.findViewById(R.id.status_text)

        init {
            val iconView: ImageView = itemview.findViewById(R.id.textView7)
        }

        val longName: TextView = itemview.findViewById(R.id.long_name)
        val downloadButton: ImageView = itemview.findViewById(R.id.dl_btn)
        private val settingsButton: View = itemview.findViewById(R.id.dl_setting)
        val progressBar: CircleBarView = itemview.findViewById(R.id.dl_progress)

        /**
         * Listeners are set once per holder rather than on every bind, so onClick finds its item
         * through adapterPosition at click time.
         */
        init {
            downloadButton.setOnClickListener(this)
            settingsButton.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The download button toggles by status: PAUSED resumes and DOWNLOADING or QUEUED
            // pauses. COMPLETED does nothing, because the QUEUED and DOWNLOADING conditions of the
            // empty branch are already taken by the pause branch. Any other status starts the
            // book.
            if (v == downloadButton) {
                // adapterPosition is -1 while the row is removed or rebound, and then nothing is
                // done; it is read again inside every posted callback, so a row that moved or was
                // removed meanwhile refreshes its current position, which may be -1.
                items?.getOrNull(adapterPosition)?.also { item ->
                    when {
                        (item.status == Status.PAUSED) -> {
                            // Fetch calls run off the main thread, and the redraw is posted back
                            // to it.
                            BackgroundExecutor.execute {
                                enqueueDownload(item)
                                MainThread.post(Runnable {
                                    notifyItemChanged(adapterPosition)
                                })
                            }
                        }
                        (item.status == Status.DOWNLOADING) ||
                                (item.status == Status.QUEUED) -> {
                            BackgroundExecutor.execute {
                                pauseDownload(item)
                                MainThread.post(Runnable {
                                    notifyItemChanged(adapterPosition)
                                })
                            }
                        }
                        (item.status == Status.COMPLETED) ||
                                (item.status == Status.QUEUED) ||
                                (item.status == Status.DOWNLOADING) -> {

                        }
                        else -> {
                            // Covers null, NONE, ADDED, FAILED, CANCELLED and any other status.
                            // For ADDED, startDownloadWithMedia records the name and reads
                            // downloadStarted but submits nothing, so the row stays as it was.
                            BackgroundExecutor.execute {
                                startItem(item, adapterPosition)
                                MainThread.post(Runnable {
                                    notifyItemChanged(adapterPosition)
                                })
                            }
                        }
                    }
                }
            } else if (v == settingsButton) {
                // Each status opens its own dialog, and only while activity is set. ADDED and any
                // status not listed open none.
                items?.getOrNull(adapterPosition)?.also { item ->
                    when {
                        (item.status == null ||
                                item.status == Status.NONE) -> {
                            // Download here takes the same path as the download button for a
                            // not-started item.
                            activity?.also {
                                val builder = MaterialDialog.Builder(it)
                                builder.content("${item.book.name}: Audio is not downloaded.")
                                builder.positiveText("Close")
                                builder.neutralText("Download")
                                builder.onNeutral(
                                        MaterialDialog.SingleButtonCallback { _: MaterialDialog, _: DialogAction ->
                                            BackgroundExecutor.execute {
                                                startItem(item, adapterPosition)
                                                MainThread.post(Runnable {
                                                    notifyItemChanged(adapterPosition)
                                                })
                                            }
                                        })
                                builder.show()
                            }
                        }
                        (item.status == Status.COMPLETED) -> {
                            activity?.also {
                                val builder = MaterialDialog.Builder(it)
                                builder.content("${item.book.name}: Audio is completely downloaded. " +
                                        "You can use it offline!.")
                                builder.positiveText("Close")
                                builder.negativeText("Delete audio")
                                builder.neutralText(
                                        "Redownload")
                                // Deleting clears the item's status and progress and deletes its
                                // audio, while Redownload also submits the chapter again.
                                builder.onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        // With restart false, status and progress are cleared and
                                        // the audio is deleted, with nothing submitted.
                                        resetDownload(item, false, adapterPosition)
                                        MainThread.post(
                                                Runnable {
                                                    notifyItemChanged(adapterPosition)
                                                })
                                    }
                                })
                                builder.onNeutral(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        resetDownload(item, true, adapterPosition)
                                        MainThread.post(
                                                Runnable {
                                                    notifyItemChanged(adapterPosition)
                                                })
                                    }
                                })
                                builder.show()
                            }
                        }
                        (item.status == Status.QUEUED) ||
                                (item.status == Status.DOWNLOADING) -> {
                            // PAUSE pauses the book's whole group. Don't Download cancels it and
                            // marks the row CANCELLED, whose dialog then offers RETRY and DELETE.
                            activity?.also {
                                val builder = MaterialDialog.Builder(it)
                                builder.content("${item.book.name}: Downloading...")
                                builder.positiveText("PAUSE")
                                builder.negativeText("Don't Download")

                                builder.onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        cancelDownload(item)
                                        MainThread.post(Runnable {
                                            notifyItemChanged(adapterPosition)
                                        })
                                    }
                                })
                                builder.onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        pauseDownload(item)
                                        MainThread.post(
                                                Runnable {
                                                    notifyItemChanged(adapterPosition)
                                                })
                                    }
                                })
                                builder.show()
                            }
                        }
                        (item.status == Status.CANCELLED) ||
                                (item.status == Status.FAILED) -> {
                            activity?.also {
                                val builder = MaterialDialog.Builder(it)
                                builder.content("${item.book.name}: Downloading failed or canceled...")
                                builder.positiveText("RETRY")
                                builder.negativeText("DELETE")
                                // DELETE clears status and progress and deletes the downloads,
                                // and RETRY submits the book's chapters again.
                                builder.onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        resetDownload(item, false, adapterPosition)
                                        MainThread.post(Runnable {
                                            notifyItemChanged(adapterPosition)
                                        })
                                    }
                                })
                                builder.onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        // retryDownload finds the item's index by equality instead
                                        // of using adapterPosition.
                                        retryDownload(item)
                                        MainThread.post(Runnable {
                                            notifyItemChanged(adapterPosition)
                                        })
                                    }
                                })
                                builder.show()
                            }
                        }
                        (item.status == Status.PAUSED) -> {
                            activity?.also {
                                val builder = MaterialDialog.Builder(it)
                                builder.content("${item.book.name}: Downloading paused...")
                                builder.positiveText("RESUME")
                                builder.negativeText("DELETE")

                                // DELETE clears the item and deletes its downloads; RESUME
                                // enqueues the existing download.
                                builder.onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        resetDownload(item, false, adapterPosition)
                                        MainThread.post(Runnable {
                                            notifyItemChanged(adapterPosition)
                                        })
                                    }
                                })
                                builder.onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                                    BackgroundExecutor.execute {
                                        enqueueDownload(item)
                                        MainThread.post(
                                                Runnable {
                                                    notifyItemChanged(adapterPosition)
                                                })
                                    }
                                })
                                builder.show()
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }
}
