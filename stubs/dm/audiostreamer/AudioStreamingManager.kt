// Stand-in for the audio streamer library's AudioStreamingManager, the app's version with the
// download manager built in: fetch is the download manager, currentRequest the request of the
// chapter playing, createRequest(media, flag) a chapter's request, enqueueDownloads(list, flag,
// group, title) downloads a book's chapters as one group. The device part is a silent player: it plays nothing, but keeps the chapter, the source
// it would play (the downloaded file, else the stream url), the state and the position.
package dm.audiostreamer

import android.content.Context
import android.media.session.PlaybackState
import android.os.SystemClock
import com.raltetra.bible.App
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import java.io.File

class AudioStreamingManager private constructor(private val context: Context) {
    val fetch: Fetch get() = Fetch.Impl.getDefaultInstance()
    var currentRequest: Request? = null
    var currentAudio: MediaMetaData? = null
        private set
    /** What would be playing: the local file's path or the stream url. */
    var source: String? = null
        private set
    var state = PlaybackState.STATE_NONE
        private set
    private var mediaList: List<MediaMetaData> = emptyList()
    private var position = 0L
    private var startedAt = 0L

    fun createRequest(media: MediaMetaData, flag: Boolean): Request =
            Request(media.mediaUrl, media.localFile.path).apply {
                setGroupId(media.groupId)
                tag = media.mediaTitle
            }

    fun enqueueDownloads(list: List<MediaMetaData>, flag: Boolean, groupId: Int, title: String) {
        fetch.enqueue(list.map { createRequest(it, flag).apply { tag = title } }.distinctBy { it.file })
    }

    fun setMediaList(list: List<MediaMetaData>) {
        mediaList = ArrayList(list)
    }

    fun onPlay(media: MediaMetaData) {
        if (currentAudio?.mediaId != media.mediaId) position = 0
        val request = createRequest(media, false)
        val download = fetch.find(request.id)
        source = if (download?.status == Status.COMPLETED && File(download.file).exists()) download.file else media.mediaUrl
        currentAudio = media
        currentRequest = request
        startedAt = SystemClock.elapsedRealtime()
        state = PlaybackState.STATE_PLAYING
    }

    fun onPause() {
        if (!isPlaying()) return
        position = getCurrentPosition()
        state = PlaybackState.STATE_PAUSED
    }

    fun onStop() {
        position = 0
        currentRequest = null
        state = PlaybackState.STATE_STOPPED
    }

    fun isPlaying() = state == PlaybackState.STATE_PLAYING

    /** Milliseconds played of the current chapter. */
    fun getCurrentPosition() = if (isPlaying()) position + SystemClock.elapsedRealtime() - startedAt else position

    companion object {
        private var instance: AudioStreamingManager? = null

        /** The player of the application; the download manager gets the app's configuration if it has none. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AudioStreamingManager {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }?.let { return it }
            if (Fetch.Impl.getDefaultFetchConfiguration()?.appContext !== app) Fetch.Impl.setDefaultInstanceConfiguration(App.ensureInitialized().createDownloader())
            return AudioStreamingManager(app).also { instance = it }
        }
    }
}
