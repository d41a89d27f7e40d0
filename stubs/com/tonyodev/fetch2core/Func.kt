// Stand-in for Fetch's callback types (fetch2core): Func hands on a result, Func2 a result
// that may be null; DownloadBlock describes a part of a download (this stand-in downloads each
// file in one block and never reports blocks).
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}

fun interface Func2<R> {
    fun call(result: R)
}

interface DownloadBlock
