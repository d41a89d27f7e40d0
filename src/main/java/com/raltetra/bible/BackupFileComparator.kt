/*
 * Orders backup files newest first: compareValues gets b's last-modified time before a's.
 */
package com.raltetra.bible

import java.io.File
import java.util.Comparator

class BackupFileComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues((b as File).lastModified(), (a as File).lastModified())
}
