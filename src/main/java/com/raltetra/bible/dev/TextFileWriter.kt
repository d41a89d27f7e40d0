package com.raltetra.bible.dev

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

// Singleton for writing data to a text file
object TextFileWriter {

    // Method to write data to a text file
    fun writeToFile(data: String, file: File) {
        writeWithWriter( data, file)
    }

    // Method to write data using BufferedWriter and OutputStreamWriter
    private fun writeWithWriter(data: String, file: File) {
        // The stream overwrites rather than appends, so each call replaces the file's contents.
        val fileOutputStream = FileOutputStream(file)
        val writer = OutputStreamWriter(fileOutputStream, Charsets.UTF_8)
        val bufferedWriter = BufferedWriter(writer, 8192)
        // use closes the buffered writer, which flushes and closes the stream beneath it, even
        // when the write throws.
        bufferedWriter.use { writer ->
            writer.write(data)
        }
    }

}
