package com.raltetra.bible

import yuku.alkitab.model.BibleBookStore

/**
 * Holds the parser of store-backed versions.
 */
object BibleCacheHolder {
    /**
     * One parser shared by the whole process.
     */
    val parser = BibleParser()
}

class BibleParser {
    /**
     * Reads a version's book index from its store. The store stand-in (yuku.alkitab.model) has no
     * reader for the version files, so there is nothing to read.
     */
    fun parse(bible: Bible, store: BibleBookStore?) {
    }
}
