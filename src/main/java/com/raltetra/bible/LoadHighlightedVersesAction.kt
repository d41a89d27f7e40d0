package com.raltetra.bible

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.util.ConcurrentModificationException

/**
 * Walks the adapter's selected positions in an Anko async block. For each position that maps to a
 * verse, it posts to the UI thread to add the verse to the activity's highlighted verses and
 * redraw it.
 */
internal class LoadHighlightedVersesAction(private val verseAdapter: ChapterVerseAdapter, private val activity: MainActivity): (AnkoAsyncContext<MainActivity>) -> Unit{
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {

        val selectedVerses = verseAdapter.selectedSet

        // The count is taken once. If the selection changes size during the walk, a
        // ConcurrentModificationException stops it before shifted keys are read.
        val verseCount = selectedVerses.size()
        for(i in 0 .. verseCount - 1){
            if(verseCount!=selectedVerses.size()){
                throw ConcurrentModificationException()
            }

            val position = selectedVerses.keyAt(i)
            val checked = selectedVerses.valueAt(i)

            val verse = verseAdapter.getVerse(position)

            if(verse!=null) {
                asyncContext.uiThread {
                    activity.addHighlightedVerse(verse)
                    verseAdapter.invalidateVerse(verse)
                }
            }
        }
    }
}
