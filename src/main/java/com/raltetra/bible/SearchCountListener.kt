package com.raltetra.bible

import android.widget.TextView
import com.raltetra.bible.util.VerseListener

/**
 * Receives each verse found by a search, then adds it to the search adapter on the UI thread and
 * updates the running count text. searchAdapter must exist by then, or the !! throws.
 */
class SearchCountListener(private val activity: MainActivity, private val query: String, private val countView: TextView): VerseListener{
    override fun onVerseSelected(verse: Verse) {
        activity.runOnUiThread {
            val adapter = activity.searchAdapter!!
            adapter.addVerse(verse, query, activity.matchMode)
            countView.text = "Searching... Found: " + activity.searchAdapter!!.itemCount + " verses"
        }
    }
}
