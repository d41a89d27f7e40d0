package com.raltetra.bible

import com.raltetra.bible.util.VerseListener

/**
 * Receives each verse found by a search and passes it to the adapter's insertVerse on the UI
 * thread, with no count shown.
 */
class SearchVerseListener(private val activity: MainActivity, private val query: String): VerseListener{
    override fun onVerseSelected(verse: Verse) {
        activity.runOnUiThread {
            activity.searchAdapter!!.insertVerse(verse, query, activity.matchMode)
        }
    }
}
