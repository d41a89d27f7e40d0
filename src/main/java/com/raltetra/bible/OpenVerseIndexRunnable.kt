package com.raltetra.bible

/**
 * Shows a verse by number. It uses the adapter's index for that number, as text, when found, and
 * otherwise falls back to the raw number, including when there is no adapter.
 */
internal class OpenVerseIndexRunnable(private val verse: Int, private val activity: MainActivity): Runnable{
    override fun run() {
        val verseId = activity.verseAdapter?.findVerseIndex(verse.toString()) ?: -1

        activity.displayVerse(if(verseId > -1) { verseId } else { verse }, activity.verseContainer, activity.verseAdapter, true)
    }
}
