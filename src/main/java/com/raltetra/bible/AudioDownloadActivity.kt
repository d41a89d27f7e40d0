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
import dm.audiostreamer.g_2
import et.tigrinya.tigrigna.bible.R

class AudioDownloadActivity : BaseActivity() {

    private var adapter: DownloadListAdapter? = null
    private var fetchListener: FetchGroupListener? = null

    companion object StatusMapper {
        // Derives a single status from the states of the downloads in a fetch group
        fun resolveStatus(fetchGroup: FetchGroup): Status? = when {
            // A group with no downloads has no status; checks run in priority order, so any active
            // download wins over paused, paused over queued, and so on.
            fetchGroup.g().isEmpty() -> null
            fetchGroup.c().isNotEmpty() -> Status.DOWNLOADING
            fetchGroup.e().isNotEmpty() -> Status.PAUSED
            fetchGroup.d().isNotEmpty() -> Status.QUEUED
            // Completed only when every download in the group is completed; a partly completed
            // group with none active, paused or queued falls through to the failed, cancelled or
            // NONE checks.
            fetchGroup.f().size == fetchGroup.g().size -> Status.COMPLETED
            fetchGroup.failedDownloads.isNotEmpty() -> Status.FAILED
            fetchGroup.b().isNotEmpty() -> Status.CANCELLED
            else -> Status.NONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.ensureInitialized()
        setContentView(R.layout.activity_audio_download)

        val recyclerView = findViewById<RecyclerView>(R.id.audio_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter = DownloadListAdapter().apply {
            bible = App.instance.position.bible
            activity = this@AudioDownloadActivity
            // Throws if the current position has no bible, before the null-safe title lookup below
            // runs.
            items = createDownloadItems(bible!!)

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
        // Parts are taken by position: index 1 labels this button and index 0 the other one, so
        // the part order of the bible decides the labels.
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

        // Defaults to off when the preference was never written.
        wifiOnlySwitch.isChecked =
            App.instance.preferences.getBoolean(App.wifiOnlyPrefKey, false)

        wifiOnlySwitch.setOnCheckedChangeListener(WifiOnlyCheckedListener)

        // Keep the list items in sync with the progress of their fetch groups
        findViewById<RecyclerView>(R.id.audio_rv).postDelayed({
            // The listener is only registered when Q() is false and the screen is not destroyed,
            // and onDestroy removes it under the same Q() check; both sides must keep this
            // condition in step.
            g_2.a(App.instance)?.let { streamer ->
                if (streamer.d?.Q() == false && !isDestroyed) {
                    fetchListener = object : FetchGroupListener {
                        override fun a(id: Int, download: Download, fetchGroup: FetchGroup) {
                            // Items are matched to groups by the book's hashCode, the same value
                            // used as the group id when the groups were queried; changing either
                            // side breaks the match.
                            adapter?.items?.firstOrNull { it.book.hashCode() == fetchGroup.id }?.let { item ->
                                item.progress = if (fetchGroup.g().isEmpty()) 0 else fetchGroup.a()
                                item.status = resolveStatus(fetchGroup)
                                // Once a book reaches 100, its name is dropped from the queued
                                // books and its group's notification is cancelled.
                                if (item.progress == 100) {
                                    App.instance.audioGroupNameMap.remove(fetchGroup.id)
                                    streamer.d?.R()?.h()?.a(fetchGroup.id)
                                }
                                // Fetch callbacks may arrive off the main thread, so the list
                                // refresh is posted to the UI thread.
                                runOnUiThread { adapter?.refreshItem(item) }
                            }
                        }
                        override fun a(id: Int, download: Download, downloaded: Long, total: Long, fetchGroup: FetchGroup) {
                            // Progress callback; it updates progress and status only, without the
                            // completion cleanup done in the other callback.
                            adapter?.items?.firstOrNull { it.book.hashCode() == fetchGroup.id }?.let { item ->
                                item.progress = if (fetchGroup.g().isEmpty()) 0 else fetchGroup.a()
                                item.status = resolveStatus(fetchGroup)
                                runOnUiThread { adapter?.refreshItem(item) }
                            }
                        }
                        override fun a(download: Download) {}
                        override fun a(download: Download, downloaded: Long, total: Long) {}
                        override fun a(id: Int, download: Download, error: Error, e: Throwable?, fetchGroup: FetchGroup) {}
                        override fun a(download: Download, error: Error, e: Throwable?) {}
                        override fun a(id: Int, download: Download, value: Boolean, fetchGroup: FetchGroup) {}
                        override fun a(download: Download, value: Boolean) {}
                        override fun a(id: Int, download: Download, downloadBlock: DownloadBlock, index: Int, fetchGroup: FetchGroup) {}
                        override fun a(download: Download, downloadBlock: DownloadBlock, index: Int) {}
                        override fun a(id: Int, download: Download, downloadBlocks: List<DownloadBlock>, index: Int, fetchGroup: FetchGroup) {}
                        override fun a(download: Download, downloadBlocks: List<DownloadBlock>, index: Int) {}
                        override fun b(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun b(download: Download) {}
                        override fun c(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun c(download: Download) {}
                        override fun d(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun d(download: Download) {}
                        override fun e(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun e(download: Download) {}
                        override fun f(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun f(download: Download) {}
                        override fun g(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun g(download: Download) {}
                        override fun h(id: Int, download: Download, fetchGroup: FetchGroup) {}
                        override fun h(download: Download) {}
                    }.also { listener ->
                        streamer.d?.b(listener)
                    }
                }
            }
        }, 500)
    }

    /**
     * Fades the clicked view out over 300 ms and then removes it from layout with GONE, so it no
     * longer takes space.
     */
    object FadeOutClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            v?.animate()?.alpha(0f)?.setDuration(300)?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    v.visibility = View.GONE
                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the adapter's references to this activity and its data so they are not held after
        // the activity is gone.
        adapter?.apply {
            activity = null
            bible = null
            items = null
        }

        findViewById<RecyclerView>(R.id.audio_rv).adapter = null

        g_2.a(App.instance)?.let { streamer ->
            if (!streamer.d.Q()) fetchListener?.also {
                streamer.d.a(it)
            }
        }
    }

    /**
     * Builds one item per book, only for parts that have audio; books are skipped entirely when
     * the streamer is unavailable.
     */
    fun createDownloadItems(bible: Bible): ArrayList<AudioDownloadItem> {
        val items = ArrayList<AudioDownloadItem>()
        val preferences = App.instance.preferences
        for (part in bible.parts) {
            if (part.hasAudio) {
                for (book in part.books) {
                    g_2.a(App.instance)?.let { streamer ->
                        val bookNumber = book.number.toAbsoluteBookIndex(part.position, bible) + 1
                        // Books whose download was requested before start out as queued
                        val requested = preferences.getBoolean(
                            "book_audio_download_requested:" + bible.name + "_" + bookNumber, false)
                        // Progress starts at 0; status is QUEUED only if a download was requested
                        // earlier, otherwise null until the group query answers.
                        val item = AudioDownloadItem("", 0, book, requested, if (requested) Status.QUEUED else null)
                        if (!streamer.d.Q()) {
                            // The group is queried by the book's hashCode; the result updates the
                            // item asynchronously, possibly after it was added to the list.
                            streamer.d.a(book.hashCode(), object : Func<FetchGroup> {
                                override fun a(fetchGroup: FetchGroup) {
                                    // Same empty-group rule as the listener: no downloads means 0
                                    // progress.
                                    item.progress = if (fetchGroup.g().isEmpty()) 0 else fetchGroup.a()
                                    item.status = resolveStatus(fetchGroup)
                                    adapter?.refreshItem(item)
                                }
                            })
                        }
                        items.add(item)
                    }
                }
            }
        }
        return items
    }

    object WifiOnlyCheckedListener: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val app = App.instance
            app.preferences.edit().putBoolean(App.wifiOnlyPrefKey, isChecked).apply()
            val streamer = g_2.a(app)
            // The preference is saved even when Q() is true; the network type is only pushed to
            // the fetch client when Q() is false.
            if (!streamer.d.Q())
                // Unchecking sets GLOBAL_OFF rather than allowing any network.
                streamer.d.a(if (isChecked) NetworkType.WIFI_ONLY else NetworkType.GLOBAL_OFF)
        }
    }
}
