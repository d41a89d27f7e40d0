// Stand-in for Fetch, the download manager: it downloads each queued request over HTTP to its
// file, a few at a time, keeps its records in filesDir/fetch/<namespace>.json, and reports results
// and events on the main thread. Member names are the ones the app calls: Q() isClosed, P()
// resumeAll, R() the configuration, a(group, func) the group, a(id, func2) one download,
// a(networkType) the global network rule, b/a(listener) add/remove a listener, j/f/e(group)
// pause/resume/cancel a group; Impl.a() the default configuration, Impl.b(cfg) sets it and
// Impl.b() the instance that it configures.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.k_2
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
                                             private val notificationManager: l?) {
    /** The notification manager. */
    fun h() = notificationManager

    class Builder(context: Context) {
        private val appContext = context.applicationContext
        private var namespace = "LibGlobalFetchLib"
        private var concurrentLimit = 1
        private var progressInterval = 2000L
        private var networkType = NetworkType.GLOBAL_OFF
        private var notificationManager: l? = null

        fun setNamespace(namespace: String) = apply { this.namespace = namespace }
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }
        fun setProgressReportingInterval(ms: Long) = apply { progressInterval = ms }
        fun setGlobalNetworkType(type: NetworkType) = apply { networkType = type }
        fun setNotificationManager(manager: l?) = apply { notificationManager = manager }
        fun build() = FetchConfiguration(appContext, namespace, concurrentLimit, progressInterval, networkType, notificationManager)
    }
}

class Fetch private constructor(private val configuration: FetchConfiguration) {
    private enum class Event { COMPLETED, PROGRESS, ERROR, QUEUED, STARTED, ADDED, RESUMED, PAUSED, CANCELLED, DELETED }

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
        configuration.h()?.a(configuration.progressInterval)
        startNext()
    }

    fun Q() = closed

    fun P() = change({ true }, setOf(Status.PAUSED, Status.ADDED), Status.QUEUED, Event.RESUMED)

    fun R() = configuration

    fun a(group: Int, func: Func<FetchGroup>) {
        val fetchGroup = synchronized(this) { open(); groupOf(group) }
        main.post { func.a(fetchGroup) }
    }

    fun a(id: Int, func: k_2<Download?>) {
        val download = find(id)
        main.post { func.a(download) }
    }

    fun a(type: NetworkType) {
        synchronized(this) { open(); networkType = type }
        startNext()
    }

    fun b(listener: FetchListener) { open(); listeners.add(listener) }

    fun a(listener: FetchListener) { open(); listeners.remove(listener) }

    fun j(group: Int) = change({ it.group == group }, setOf(Status.DOWNLOADING, Status.QUEUED), Status.PAUSED, Event.PAUSED)

    fun f(group: Int) = change({ it.group == group }, setOf(Status.ADDED, Status.QUEUED, Status.PAUSED), Status.QUEUED, Event.RESUMED)

    fun e(group: Int) = change({ it.group == group }, setOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING, Status.PAUSED), Status.CANCELLED, Event.CANCELLED)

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
                        request.a(), request.tag, System.currentTimeMillis()).also {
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
        configuration.h()?.a()
    }

    internal fun find(id: Int): Download? = synchronized(this) { open(); downloads[id]?.copy() }

    private fun open() {
        if (closed) throw com.tonyodev.fetch2.t.a("Fetch ${configuration.namespace} is closed")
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
                when (event) {
                    Event.COMPLETED -> { listener.a(d); gl?.a(id, d, g) }
                    Event.PROGRESS -> { listener.a(d, eta, bytesPerSecond); gl?.a(id, d, eta, bytesPerSecond, g) }
                    Event.ERROR -> { listener.a(d, d.error, null); gl?.a(id, d, d.error, null, g) }
                    Event.QUEUED -> { listener.a(d, false); gl?.a(id, d, false, g) }
                    Event.STARTED -> { listener.a(d, emptyList(), 1); gl?.a(id, d, emptyList(), 1, g) }
                    Event.ADDED -> { listener.b(d); gl?.b(id, d, g) }
                    Event.RESUMED -> { listener.d(d); gl?.d(id, d, g) }
                    Event.PAUSED -> { listener.e(d); gl?.e(id, d, g) }
                    Event.CANCELLED -> { listener.f(d); gl?.f(id, d, g) }
                    Event.DELETED -> { listener.h(d); gl?.h(id, d, g) }
                }
            }
            configuration.h()?.a(d, eta, bytesPerSecond)
        }
    }

    private fun networkAllows(): Boolean {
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
        fun a(): FetchConfiguration? = defaultConfiguration

        /** Sets the default configuration; the instance of the one it replaces is closed. */
        @Synchronized
        fun b(configuration: FetchConfiguration) {
            defaultConfiguration?.let { instances.remove(it.namespace)?.close() }
            defaultConfiguration = configuration
        }

        /** The instance of the default configuration. */
        @Synchronized
        fun b(): Fetch {
            val configuration = defaultConfiguration ?: throw com.tonyodev.fetch2.t.a("No default configuration")
            return instances[configuration.namespace]?.takeIf { it.configuration === configuration && !it.closed }
                    ?: Fetch(configuration).also { instances[configuration.namespace] = it }
        }

        @Synchronized
        internal fun forNamespace(namespace: String?): Fetch? = instances[namespace]?.takeIf { !it.closed }
    }
}
