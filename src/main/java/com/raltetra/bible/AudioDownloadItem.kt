/*
 * Row model for one audio download: its name, progress, book, whether it has started and its
 * download status.
 */
package com.raltetra.bible

import com.tonyodev.fetch2.Status

data class AudioDownloadItem (val name : String,var progress : Int, var book: Book, var downloadStarted : Boolean, var status: Status?)
