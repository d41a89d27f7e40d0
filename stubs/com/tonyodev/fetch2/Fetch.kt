// Stand-in for Fetch, the download manager: it downloads each queued request over HTTP to its
// file, a few at a time, keeps its records in filesDir/fetch/<namespace>.json, and reports results
// and events on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import com.tonyodev.fetch2.exception.FetchException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class FetchConfiguration private constructor(val appContext: Context, val namespace: String, val concurrentLimit: Int,
                                             val progressInterval: Long, val globalNetworkType: NetworkType,
                                             private val notificationManager: FetchNotificationManager?) {
    val fetchNotificationManager get() = notificationManager

    class Builder(context: Context) {
        private val appContext = context.applicationContext
        private var namespace = "LibGlobalFetchLib"
        private var concurrentLimit = 1
        private var progressInterval = 2000L
        private var networkType = NetworkType.GLOBAL_OFF
        private var notificationManager: FetchNotificationManager? = null

        fun setNamespace(namespace: String) = apply { this.namespace = namespace }
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }
        fun setProgressReportingInterval(ms: Long) = apply { progressInterval = ms }
        fun setGlobalNetworkType(type: NetworkType) = apply { networkType = type }
        fun setNotificationManager(manager: FetchNotificationManager?) = apply { notificationManager = manager }
        fun build() = FetchConfiguration(appContext, namespace, concurrentLimit, progressInterval, networkType, notificationManager)
    }
}

class Fetch private constructor(private val configuration: FetchConfiguration) {
    private enum class Event { COMPLETED, PROGRESS, ERROR, QUEUED, STARTED, ADDED, RESUMED, PAUSED, CANCELLED, DELETED }

    /**
     * This stub keeps its records as one JSON file per namespace and rewrites the whole file on
     * each save, where the library keeps them in an SQLite database.
     */
    private val storeFile = File(configuration.appContext.filesDir, "fetch/${configuration.namespace}.json")
    private val downloads = LinkedHashMap<Int, Download>()
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val workers = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val main = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private var networkType = configuration.globalNetworkType
    private var running = 0
    private var closed = false

    init {
        if (storeFile.exists()) gson.fromJson(storeFile.readText(), Array<Download>::class.java).forEach {
            if (it.status == Status.DOWNLOADING) it.status = Status.QUEUED
            downloads[it.id] = it
        }
        configuration.fetchNotificationManager?.setProgressReportingIntervalInMillis(configuration.progressInterval)
        startNext()
    }

    val isClosed get() = closed

    fun resumeAll() = change({ true }, setOf(Status.PAUSED, Status.ADDED), Status.QUEUED, Event.RESUMED)

    val fetchConfiguration get() = configuration

    fun getFetchGroup(group: Int, func: Func<FetchGroup>) {
        val fetchGroup = synchronized(this) { open(); groupOf(group) }
        main.post { func.call(fetchGroup) }
    }

    fun getDownload(id: Int, func2: Func2<Download?>) {
        val download = find(id)
        main.post { func2.call(download) }
    }

    fun setGlobalNetworkType(type: NetworkType) {
        synchronized(this) { open(); networkType = type }
        startNext()
    }

    fun addListener(listener: FetchListener) { open(); listeners.add(listener) }

    fun removeListener(listener: FetchListener) { open(); listeners.remove(listener) }

    fun pauseGroup(group: Int) = change({ it.group == group }, setOf(Status.DOWNLOADING, Status.QUEUED), Status.PAUSED, Event.PAUSED)

    fun resumeGroup(group: Int) = change({ it.group == group }, setOf(Status.ADDED, Status.QUEUED, Status.PAUSED), Status.QUEUED, Event.RESUMED)

    fun cancelGroup(group: Int) = change({ it.group == group }, setOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED), Status.CANCELLED, Event.CANCELLED)

    fun pause(id: Int) = change({ it.id == id }, setOf(Status.DOWNLOADING, Status.QUEUED), Status.PAUSED, Event.PAUSED)

    fun resume(id: Int) = change({ it.id == id }, setOf(Status.ADDED, Status.QUEUED, Status.PAUSED), Status.QUEUED, Event.RESUMED)

    fun cancel(id: Int) = change({ it.id == id }, setOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED), Status.CANCELLED, Event.CANCELLED)

    fun retry(id: Int) = change({ it.id == id }, setOf(Status.ADDED, Status.FAILED, Status.CANCELLED), Status.QUEUED, Event.QUEUED)

    /** Stops the download and drops its record and its file. */
    fun delete(id: Int) {
        synchronized(this) {
            open()
            val download = downloads.remove(id) ?: return
            download.status = Status.DELETED
            File(download.file).delete()
            save()
            fire(download, Event.DELETED)
        }
    }

    /** Queues each request; a completed download whose file is still there is left as it is. */
    fun enqueue(requests: List<Request>) {
        synchronized(this) {
            open()
            for (request in requests) {
                request.file.parentFile?.mkdirs()
                val old = downloads[request.id]
                if (old != null && old.status == Status.COMPLETED && request.file.exists()) continue
                val download = old ?: Download(request.id, configuration.namespace, request.url, request.file.path,
                        request.groupId, request.tag, System.currentTimeMillis()).also {
                    downloads[it.id] = it
                    fire(it, Event.ADDED)
                }
                download.status = Status.QUEUED
                download.error = Error.NONE
                fire(download, Event.QUEUED)
            }
            save()
        }
        startNext()
    }

    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        workers.shutdownNow()
        configuration.fetchNotificationManager?.cancelOngoingNotifications()
    }

    internal fun find(id: Int): Download? = synchronized(this) { open(); downloads[id]?.copy() }

    private fun open() {
        if (closed) throw FetchException("Fetch ${configuration.namespace} is closed")
    }

    private fun change(which: (Download) -> Boolean, from: Set<Status>, to: Status, event: Event) {
        synchronized(this) {
            open()
            downloads.values.filter { which(it) && it.status in from }.forEach {
                it.status = to
                fire(it, event)
            }
            save()
        }
        startNext()
    }

    private fun groupOf(group: Int) = FetchGroup(group, downloads.values.filter { it.group == group }.map { it.copy() })

    private fun save() {
        storeFile.parentFile?.mkdirs()
        storeFile.writeText(gson.toJson(downloads.values))
    }

    /**
     * Reports an event with a copy of the download to the listeners and the notifications, on the
     * main thread, with its group as it stands then.
     */
    private fun fire(download: Download, event: Event, eta: Long = -1, bytesPerSecond: Long = -1) {
        val d = download.copy()
        val id = d.group
        main.post {
            if (closed) return@post
            val g = synchronized(this) { groupOf(id) }
            for (listener in listeners) {
                val gl = listener as? FetchGroupListener
                // In this stub onStarted always gets an empty block list and a count of 1,
                // onQueued always gets false for waiting on a network, and onError always gets a
                // null throwable, where the library passes its real values. No event here reaches
                // onWaitingNetwork, onRemoved or onDownloadBlockUpdated, which the library does
                // report.
                when (event) {
                    Event.COMPLETED -> { listener.onCompleted(d); gl?.onCompleted(id, d, g) }
                    Event.PROGRESS -> { listener.onProgress(d, eta, bytesPerSecond); gl?.onProgress(id, d, eta, bytesPerSecond, g) }
                    Event.ERROR -> { listener.onError(d, d.error, null); gl?.onError(id, d, d.error, null, g) }
                    Event.QUEUED -> { listener.onQueued(d, false); gl?.onQueued(id, d, false, g) }
                    Event.STARTED -> { listener.onStarted(d, emptyList(), 1); gl?.onStarted(id, d, emptyList(), 1, g) }
                    Event.ADDED -> { listener.onAdded(d); gl?.onAdded(id, d, g) }
                    Event.RESUMED -> { listener.onResumed(d); gl?.onResumed(id, d, g) }
                    Event.PAUSED -> { listener.onPaused(d); gl?.onPaused(id, d, g) }
                    Event.CANCELLED -> { listener.onCancelled(d); gl?.onCancelled(id, d, g) }
                    Event.DELETED -> { listener.onDeleted(d); gl?.onDeleted(id, d, g) }
                }
            }
            configuration.fetchNotificationManager?.postNotificationUpdate(d, eta, bytesPerSecond)
        }
    }

    private fun networkAllows(): Boolean {
        // Only WIFI_ONLY is checked in this stub, so ALL and GLOBAL_OFF start downloads even with
        // no connection, and they then fail with an I/O error. The library instead holds them
        // until a network is available. Nothing here reruns startNext when connectivity changes,
        // so a download held back for Wi-Fi waits for the next call that starts downloads.
        if (networkType != NetworkType.WIFI_ONLY) return true
        val manager = configuration.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    /** Starts the oldest queued downloads while fewer than the limit run. */
    private fun startNext() {
        synchronized(this) {
            if (closed || !networkAllows()) return
            for (download in downloads.values) {
                if (running >= configuration.concurrentLimit) return
                if (download.status != Status.QUEUED) continue
                download.status = Status.DOWNLOADING
                running++
                fire(download, Event.STARTED)
                workers.execute { transfer(download) }
            }
        }
    }

    /** Fetches the url into the file, going on from a partial file when the server allows it. */
    private fun transfer(download: Download) {
        var error = Error.NONE
        try {
            val file = File(download.file)
            file.parentFile?.mkdirs()
            val url = URL(download.url)
            val connection = URL(URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, null)
                    .toASCIIString()).openConnection() as HttpURLConnection
            connection.connectTimeout = 20000
            connection.readTimeout = 20000
            val present = if (file.exists()) file.length() else 0L
            if (present > 0) connection.setRequestProperty("Range", "bytes=$present-")
            val code = connection.responseCode
            if (code >= 400) {
                error = if (code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                connection.disconnect()
                return
            }
            val start = if (code == 206) present else 0L
            val length = connection.contentLengthLong
            synchronized(this) {
                download.downloaded = start
                download.total = if (length >= 0) start + length else -1
            }
            val begun = System.nanoTime() / 1000000
            var reported = begun
            connection.inputStream.use { input ->
                FileOutputStream(file, code == 206).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        if (download.status != Status.DOWNLOADING || closed) return
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        synchronized(this) { download.downloaded += read }
                        val now = System.nanoTime() / 1000000
                        if (now - reported >= configuration.progressInterval) {
                            reported = now
                            val bytesPerSecond = (download.downloaded - start) * 1000 / maxOf(now - begun, 1)
                            val eta = if (download.total < 0 || bytesPerSecond == 0L) -1
                                    else (download.total - download.downloaded) * 1000 / bytesPerSecond
                            synchronized(this) { fire(download, Event.PROGRESS, eta, bytesPerSecond) }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            error = Error.UNKNOWN_IO_ERROR
        } finally {
            finish(download, error)
        }
    }

    private fun finish(download: Download, error: Error) {
        synchronized(this) {
            running--
            if (closed || download.status != Status.DOWNLOADING) return@synchronized
            download.error = error
            download.status = if (error == Error.NONE) Status.COMPLETED else Status.FAILED
            save()
            fire(download, if (error == Error.NONE) Event.COMPLETED else Event.ERROR)
        }
        startNext()
    }

    companion object Impl {
        private var defaultConfiguration: FetchConfiguration? = null
        private val instances = HashMap<String, Fetch>()

        /** The default configuration, null until one is set. */
        fun getDefaultFetchConfiguration(): FetchConfiguration? = defaultConfiguration

        /** Sets the default configuration; the instance of the one it replaces is closed. */
        @Synchronized
        fun setDefaultInstanceConfiguration(configuration: FetchConfiguration) {
            // The library only stores the new configuration; this stub also closes the instance
            // made for the one it replaces.
            defaultConfiguration?.let { instances.remove(it.namespace)?.close() }
            defaultConfiguration = configuration
        }

        /** The instance of the default configuration. */
        @Synchronized
        fun getDefaultInstance(): Fetch {
            val configuration = defaultConfiguration ?: throw FetchException("No default configuration")
            // This stub makes a new instance when the stored one belongs to another configuration
            // object, while the library returns its default instance until that instance is
            // closed.
            return instances[configuration.namespace]?.takeIf { it.configuration === configuration && !it.closed }
                    ?: Fetch(configuration).also { instances[configuration.namespace] = it }
        }

        @Synchronized
        internal fun forNamespace(namespace: String?): Fetch? = instances[namespace]?.takeIf { !it.closed }
    }
}
