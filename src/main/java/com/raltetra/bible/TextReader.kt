package com.raltetra.bible

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads a whole text file as UTF-8; null when it cannot be read.
 */
object TextReader {
    @JvmStatic
    fun read(input: InputStream): String? = try {
        // readText leaves the stream open, so the caller still owns and closes it.
        input.bufferedReader(Charsets.UTF_8).readText()
    } catch (e: IOException) {
        // Only an IOException becomes null; other exceptions reach the caller.
        e.printStackTrace()
        null
    }

    @JvmStatic
    fun read(file: File): String? = try {
        file.readText(Charsets.UTF_8)
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
