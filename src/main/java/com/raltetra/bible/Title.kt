package com.raltetra.bible

import java.io.File

/**
 * A named collection of verses, saved as JSON in filesDir/titles.
 */
class Title {
    var title: String? = null
    var verses: ArrayList<Verse> = ArrayList()
    var dateModified: Long = 0

    /**
     * Transient keeps the file path out of the saved JSON.
     */
    @Transient
    var file: File? = null
}
