package com.raltetra.bible

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.util.FetchRequestListener
import com.sun.net.httpserver.HttpServer
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import dm.audiostreamer.AudioStreamingManager
import et.tigrinya.tigrigna.bible.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Runs the audio screens in Robolectric against a local HTTP server; the tall screen lets the
 * download list lay out every book row the tests look for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AudioTest {
    /** Serves the same bytes for every path, or 404 while [missing]; [delay] slows each chunk. */
    private class AudioServer {
        /**
         * Volatile, as the test thread sets these and the server's threads read them.
         */
        @Volatile var missing = false
        @Volatile var delay = 0L
        /**
         * Copy-on-write, as server threads add paths while the test reads them.
         */
        val paths = CopyOnWriteArrayList<String>()
        /**
         * 16 KiB of a repeating pattern, so a cut or shifted file fails the byte comparison.
         */
        val body = ByteArray(16 * 1024) { (it % 251).toByte() }
        /**
         * Port 0 lets the system choose a free port, which url reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url get() = "http://127.0.0.1:${server.address.port}/"

        init {
            // A pool of threads, so the chapter requests are served together and a slow one holds
            // up no other.
            server.executor = Executors.newCachedThreadPool()
            server.createContext("/") { exchange ->
                paths.add(exchange.requestURI.path)
                // Write errors are ignored: a paused or cancelled download closes the connection
                // mid-body.
                try {
                    if (missing) {
                        // A length of -1 sends no body.
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.sendResponseHeaders(200, body.size.toLong())
                        // Eight chunks of 2048 bytes, each after the delay: with 300 ms a file
                        // takes about 2.4 s, long enough to pause it.
                        for (start in body.indices step 2048) {
                            Thread.sleep(delay)
                            exchange.responseBody.write(body, start, 2048)
                            exchange.responseBody.flush()
                        }
                    }
                } catch (ignored: IOException) {
                } finally {
                    // Closed in every case, so the exchange is released.
                    exchange.close()
                }
            }
            server.start()
        }

        fun stop() = server.stop(0)
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = AudioServer()
    private val app get() = App.instance
    /**
     * The tests need a bible to be set.
     */
    private val bible get() = app.position.bible!!
    private val genesis get() = bible.parts[0].books[0]

    @Before
    fun pointAudioAtTheServer() {
        // Before every test, so all audio urls point at this test's port.
        MediaUtils.audioBaseUrl = server.url
    }

    @After
    fun stopServer() = server.stop()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 300 rounds of 50 ms of looper time and 20 ms of real time, so both main-thread
        // work and background threads move on.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    private fun group(book: Book): FetchGroup {
        var group: FetchGroup? = null
        // The group id is the book's hashCode, as downloadWithStreamer uses; the answer comes by
        // callback, so it is polled.
        Fetch.Impl.getDefaultInstance().getFetchGroup(book.hashCode(), Func { group = it })
        waitUntil("group") { group != null }
        return group!!
    }

    private fun download(id: Int): Download? {
        var download: Download? = null
        var answered = false
        // The callback may answer null, so a flag marks that it came.
        Fetch.Impl.getDefaultInstance().getDownload(id, Func2<Download?> { download = it; answered = true })
        waitUntil("download") { answered }
        return download
    }

    private fun openDownloads(): AudioDownloadActivity =
        // The screen registers its download listener after 500 ms.
        Robolectric.buildActivity(AudioDownloadActivity::class.java).setup().get().also {
            // Looper time moves past the 500 ms, so the listener is in place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }

    private fun row(activity: AudioDownloadActivity, book: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.audio_rv)
        // Only rows laid out are children; first throws if the book's row is not shown.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.short_name).text == book }
    }

    private fun status(activity: AudioDownloadActivity, book: String) =
        row(activity, book).findViewById<TextView>(R.id.status_text).text.toString()

    private fun dialogButton(action: DialogAction) {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
    }

    private fun downloadWithStreamer(book: Book) {
        // Group id and name are those the download screen and group() look up.
        AudioStreamingManager.getInstance(app).enqueueDownloads(MediaMetaDataFactory.forChapter(bible, book), false, book.hashCode(), book.name)
    }

    private fun startReader() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // Waits until the chapter's verses are laid out.
        waitUntil("chapter") { it.verseContainer.childCount > 0 }
    }

    private fun statusText(activity: MainActivity) = activity.findViewById<TextView>(R.id.download_status).text.toString()

    @Test
    fun playStreamsTheChapterFollowsChapterStepsAndPauses() {
        val activity = startReader()
        val streamer = activity.audioStreamer!!
        activity.findViewById<View>(R.id.play_pause).performClick()
        assertTrue(streamer.isPlaying())
        assertEquals("Genesis 1", streamer.currentAudio!!.mediaTitle)
        // The url holds kjv, the version's name, book 1 and chapter 1.
        assertEquals("${server.url}kjv/King James Version/1/1.mp3", streamer.source)
        // Nothing of the book is downloaded: an empty download group streams.
        waitUntil("status") { statusText(activity) == "streaming online" }

        activity.findViewById<View>(R.id.next_btn).performClick()
        waitUntil("next chapter") { streamer.currentAudio!!.mediaTitle == "Genesis 2" }
        activity.findViewById<View>(R.id.play_pause).performClick()
        assertTrue(!streamer.isPlaying())
        activity.findViewById<View>(R.id.prev_btn).performClick()
        // The chapter loads in the background: its verses are shown before the test ends.
        waitUntil("previous chapter shown") {
            activity.verseContainer.getChildAt(1)?.findViewById<TextView>(R.id.verseText)?.text?.startsWith("1 In the beginning") == true
        }
        // Going back while paused does not move the player: it stays on Genesis 2.
        assertEquals("Genesis 2", streamer.currentAudio!!.mediaTitle)
    }

    @Test
    fun startingABookDownloadsItsChaptersAndKeepsTheRecords() {
        val activity = openDownloads()
        assertEquals("King James Version Audio", activity.findViewById<TextView>(R.id.main_title).text.toString())
        assertEquals("New Testament", activity.findViewById<TextView>(R.id.dl_nt).text.toString())
        // All four rows are expected laid out at this screen size.
        for (book in listOf("Genesis", "Exodus", "Matthew", "Mark")) assertEquals("NOT STARTED", status(activity, book))

        row(activity, "Genesis").findViewById<View>(R.id.dl_btn).performClick()
        waitUntil("Genesis completed") { status(activity, "Genesis") == "COMPLETED" }
        assertEquals(100, activity.findViewById<RecyclerView>(R.id.audio_rv).let {
            (it.adapter as DownloadListAdapter).items!!.first { item -> item.book == genesis }.progress
        })
        // Genesis has three chapters here, and only they are requested.
        assertEquals((1..3).map { "/kjv/King James Version/1/$it.mp3" }.toSet(), server.paths.toSet())
        // Each chapter file holds exactly the bytes served.
        for (media in MediaMetaDataFactory.forChapter(bible, genesis)) assertArrayEquals(server.body, media.localFile.readBytes())
        assertEquals("NOT STARTED", status(activity, "Exodus"))

        // A new download manager reads the records back.
        Fetch.Impl.setDefaultInstanceConfiguration(app.createDownloader())
        // The status comes from stored records, not from the screen.
        assertEquals(Status.COMPLETED, AudioDownloadActivity.resolveStatus(group(genesis)))
    }

    @Test
    fun partButtonsStartAndPauseTheirBooksAndRowsPauseResumeAndCancel() {
        // Slowed so that downloads can be paused before they complete.
        server.delay = 300
        val activity = openDownloads()
        val exodus = bible.parts[0].books[1]
        val matthew = bible.parts[1].books[0]
        activity.findViewById<View>(R.id.dl_ot).performClick()
        // POSITIVE starts the books of the Old Testament.
        dialogButton(DialogAction.POSITIVE)
        // Either state will do, as the queue decides which book is running.
        waitUntil("Old Testament queued") { status(activity, "Exodus") in listOf("WAITING/QUEUED", "DOWNLOADING") }
        assertEquals("NOT STARTED", status(activity, "Matthew"))
        assertTrue(group(matthew).downloads.isEmpty())

        activity.findViewById<View>(R.id.dl_all).performClick()
        // NEUTRAL on the all-parts button pauses every download.
        dialogButton(DialogAction.NEUTRAL)
        waitUntil("all paused") { group(exodus).let { it.pausedDownloads.size == it.downloads.size } }
        assertEquals("PAUSED", status(activity, "Genesis"))

        activity.findViewById<View>(R.id.dl_nt).performClick()
        dialogButton(DialogAction.POSITIVE)
        // Matthew has two chapters here.
        waitUntil("New Testament started") { group(matthew).downloads.size == 2 }
        // Starting the New Testament leaves the paused Old Testament books paused.
        assertEquals(Status.PAUSED, AudioDownloadActivity.resolveStatus(group(genesis)))
        assertEquals(Status.PAUSED, AudioDownloadActivity.resolveStatus(group(exodus)))

        row(activity, "Genesis").findViewById<View>(R.id.dl_btn).performClick()
        // The row button on a paused book resumes it.
        waitUntil("Genesis resumed") { group(genesis).pausedDownloads.isEmpty() }
        waitUntil("row resumed") { status(activity, "Genesis") in listOf("WAITING/QUEUED", "DOWNLOADING") }

        row(activity, "Genesis").findViewById<View>(R.id.dl_setting).performClick()
        // NEGATIVE in a running book's settings dialog cancels it.
        dialogButton(DialogAction.NEGATIVE)
        waitUntil("Genesis cancelled") { status(activity, "Genesis") == "CANCELED" }
        // Cancelled, with nothing still running or queued.
        group(genesis).let { assertTrue(it.cancelledDownloads.isNotEmpty() && it.downloadingDownloads.isEmpty() && it.queuedDownloads.isEmpty()) }
    }

    @Test
    fun redownloadFetchesABookAgainAndDeleteAudioRemovesItsFiles() {
        downloadWithStreamer(genesis)
        waitUntil("downloaded") { group(genesis).completedDownloads.size == 3 }
        val activity = openDownloads()
        assertEquals("COMPLETED", status(activity, "Genesis"))
        // Cleared, so only the requests of the new download are counted.
        server.paths.clear()
        row(activity, "Genesis").findViewById<View>(R.id.dl_setting).performClick()
        // NEUTRAL in a completed book's settings downloads it again: three requests for three
        // chapters.
        dialogButton(DialogAction.NEUTRAL)
        waitUntil("downloaded again") { server.paths.size == 3 && status(activity, "Genesis") == "COMPLETED" }

        row(activity, "Genesis").findViewById<View>(R.id.dl_setting).performClick()
        // NEGATIVE in a completed book's settings deletes its records and its files.
        dialogButton(DialogAction.NEGATIVE)
        waitUntil("deleted") { group(genesis).downloads.isEmpty() && status(activity, "Genesis") == "NOT STARTED" }
        assertTrue(MediaMetaDataFactory.forChapter(bible, genesis).none { it.localFile.exists() })
    }

    @Test
    fun aTapWhileTheRowsAreReboundDoesNothing() {
        val activity = openDownloads()
        val button = row(activity, "Genesis").findViewById<View>(R.id.dl_btn)
        // The rows are marked for rebinding, and the old button is tapped before they are bound
        // again.
        activity.findViewById<RecyclerView>(R.id.audio_rv).adapter!!.notifyDataSetChanged()
        button.performClick()
        // Once the rows are rebound, the tap must have started nothing.
        waitUntil("rebound") { status(activity, "Genesis") == "NOT STARTED" }
        assertTrue(group(genesis).downloads.isEmpty())
    }

    @Test
    fun withoutABibleThereIsNoMedia() {
        assertTrue(MediaUtils.buildAudioMediaList(ArrayList(), genesis, 0, null, 0).isEmpty())
        // A null bible gives no media instead of an exception.
        assertTrue(MediaMetaDataFactory.forChapter(null, genesis).isEmpty())
    }

    @Test
    fun bothActionButtonsOfOneDownloadWork() {
        server.delay = 300
        downloadWithStreamer(genesis)
        // Built for the same media, the request carries the id of the one queued.
        val id = AudioStreamingManager.getInstance(app).createRequest(MediaMetaDataFactory.forChapter(bible, genesis)[0], false).id
        waitUntil("downloading") { download(id)!!.status == Status.DOWNLOADING }
        val listener = Fetch.Impl.getDefaultInstance().fetchConfiguration.fetchNotificationManager as FetchRequestListener
        // Built one after the other, as an active download's two buttons are
        val notification = DownloadNotification(download(id)!!)
        val pause = listener.createActionIntent(notification, DownloadNotification.ActionType.PAUSE)
        val cancel = listener.createActionIntent(notification, DownloadNotification.ActionType.CANCEL)
        // Pause is sent first; cancel, built before it, must still work after it.
        pause.send()
        waitUntil("paused") { download(id)!!.status == Status.PAUSED }
        cancel.send()
        waitUntil("cancelled") { download(id)!!.status == Status.CANCELLED }
    }

    @Test
    fun progressNotificationAndItsActions() {
        server.delay = 300
        downloadWithStreamer(genesis)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // 1011 is the id the progress notification is looked up by.
        waitUntil("progress notification") { notifications.getNotification(1011) != null }
        val notification = notifications.getNotification(1011)
        assertEquals("Downloading Genesis - audio", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // Progress is shown out of 100.
        assertEquals(100, notification.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX))

        val id = AudioStreamingManager.getInstance(app).createRequest(MediaMetaDataFactory.forChapter(bible, genesis)[0], false).id
        val listener = Fetch.Impl.getDefaultInstance().fetchConfiguration.fetchNotificationManager as FetchRequestListener
        // A new notification each time, so its actions carry the download's present state.
        fun act(type: DownloadNotification.ActionType) =
            listener.createActionIntent(DownloadNotification(download(id)!!), type).send()
        act(DownloadNotification.ActionType.PAUSE)
        waitUntil("paused") { download(id)!!.status == Status.PAUSED }
        act(DownloadNotification.ActionType.RESUME)
        // Either will do: a resumed download may wait in the queue.
        waitUntil("resumed") { download(id)!!.status in listOf(Status.QUEUED, Status.DOWNLOADING) }
        act(DownloadNotification.ActionType.CANCEL)
        waitUntil("cancelled") { download(id)!!.status == Status.CANCELLED }
    }

    @Test
    fun aDownloadedBookPlaysFromItsFiles() {
        downloadWithStreamer(genesis)
        waitUntil("downloaded") { group(genesis).completedDownloads.size == 3 }
        val activity = startReader()
        val streamer = activity.audioStreamer!!
        activity.findViewById<View>(R.id.play_pause).performClick()
        // Once downloaded, the player plays the local file, not the url.
        assertEquals(MediaMetaDataFactory.forChapter(bible, genesis)[0].localFile.path, streamer.source)
        waitUntil("offline") { statusText(activity) == "offline" }
        // The tag records which drawable the download icon shows.
        assertEquals(R.drawable.ic_action_done_small,
            activity.findViewById<ImageView>(R.id.download_audio).getTag(R.id.id_attr_change_tag))
    }

    @Test
    fun aFailedDownloadShowsFailedAndCanBeRetried() {
        // Every request gets a 404, so all three chapters fail.
        server.missing = true
        openDownloads().let { row(it, "Genesis").findViewById<View>(R.id.dl_btn).performClick() }
        waitUntil("failed") { group(genesis).failedDownloads.size == 3 }
        // The screen shows the state that it finds when it opens.
        val activity = openDownloads()
        assertEquals("FAILED", status(activity, "Genesis"))

        server.missing = false
        row(activity, "Genesis").findViewById<View>(R.id.dl_setting).performClick()
        // POSITIVE in a failed book's settings retries it.
        dialogButton(DialogAction.POSITIVE)
        waitUntil("retried") { status(activity, "Genesis") == "COMPLETED" }
    }
}
