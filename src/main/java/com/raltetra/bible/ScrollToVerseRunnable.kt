package com.raltetra.bible

/**
 * When run, asks the activity to smooth-scroll to the given verse, so the scroll can be posted.
 */
internal class ScrollToVerseRunnable(private val verse: Int, private val activity: MainActivity): Runnable{
    override fun run() {
        activity.displayVerse(verse, smoothScroll = true)

    }
}
