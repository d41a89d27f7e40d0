/*
 * Orders files newest first, comparing b's last-modified time against a's.
 */
package com.raltetra.bible

import java.io.File
import java.util.Comparator

class BackupFilesByDateComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues((b as File).lastModified(), (a as File).lastModified())
}
