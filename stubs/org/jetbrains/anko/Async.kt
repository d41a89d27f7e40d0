// Small stand-in for the Anko library's members that this app calls: doAsync, AnkoAsyncContext and uiThread.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Handed to a [doAsync] block; holds its receiver only weakly, so a background task does not keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService =
    Executors.newCachedThreadPool { task -> Thread(task, "anko-async").apply { isDaemon = true } }

/** Runs [task] on a shared background pool. An exception in it is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    })
}

/**
 * Posts [f] to the main looper. It runs only if the receiver is still reachable then (and, for an
 * Activity, not finishing). Returns false when the receiver is already gone and nothing was posted.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (aliveReceiver() == null) return false
    // This always posts f, even when called on the main thread; Anko's uiThread runs f at once
    // there.
    Handler(Looper.getMainLooper()).post { aliveReceiver()?.let(f) }
    return true
}

private fun <T> AnkoAsyncContext<T>.aliveReceiver(): T? =
    weakRef.get()?.takeUnless { it is Activity && it.isFinishing }
