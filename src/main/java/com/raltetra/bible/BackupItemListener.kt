package com.raltetra.bible

import java.io.File

/**
 * The actions of a backup row that the backup screen carries out; the row deletes by itself.
 */
interface BackupItemListener {
    /**
     * The type allows a null backup, so implementations must handle one.
     */
    fun onShare(backup: File?)
    fun onRestore(backup: File?)
}
