package com.raltetra.bible

/**
 * Shows a verse given by its label. It uses the adapter's index for that name when found,
 * otherwise the name parsed as a number, otherwise 0. For example, "12" that is not found becomes
 * 12.
 */
internal class OpenVerseByNameRunnable(private val name: String, private val activity: MainActivity): Runnable{
    override fun run() {
        var verseId = activity.verseAdapter?.findVerseIndex(name) ?: -1
        if (verseId <= -1) {
            verseId = name.toIntOrNull() ?: 0
        }

        activity.displayVerse(verseId, activity.verseContainer, activity.verseAdapter, true)
    }
}
