package com.raltetra.bible

internal class OpenVerseByNameRunnable2(private val name: String, private val activity: MainActivity): Runnable{
    override fun run() {
        var verseId = activity.verseAdapter?.findVerseIndex(name) ?: -1
        if (verseId <= -1) {
            verseId = name.toIntOrNull() ?: 0
        }
        activity.displayVerse(verseId, activity.verseContainer, activity.verseAdapter, true)
    }
}
