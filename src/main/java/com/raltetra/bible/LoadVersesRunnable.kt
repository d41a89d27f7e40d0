package com.raltetra.bible

import android.util.Log
import com.raltetra.bible.model.MainThread
import yuku.alkitab.util.Ari

/**
 * Loads the current chapter's verses for the activity's Bible, logs how long that took and hands
 * the verses to the verse adapter on the main thread. A database-based Bible is opened first and
 * loaded with headings. The adapter then also gets an Ari code for the current book and chapter
 * with verse 0; other Bibles pass 0.
 */
internal class LoadVersesRunnable(private val activity: MainActivity, private val fromStart: Boolean): Runnable{
    override fun run() {
        val start=System.currentTimeMillis()
        val verses: ArrayList<Verse>
        // activity.bible must be set before this runs, or the !! throws.
        val hasPericope = activity.bible!!.isDatabaseBased
        if (hasPericope) {
            MainActivity.openBible(activity.bible!!)
            verses = activity.loadVersesWithHeadings(activity.bible)
        } else {
            verses = activity.loadVerses(activity.bible)
        }
        val end=System.currentTimeMillis()
        Log.e("ZOE","time took : "+(end-start)+"  "+activity.bible?.name)

        MainThread.post {

            activity.verseAdapter?.setVerses(
                    verses,
                    activity.bible?.isSpecial==true,
                    hasPericope,
                    if (hasPericope) Ari.encode(activity.navigator.getAbsoluteBookIndex(), activity.navigator.chapter, 0) else 0, activity.bible)
            // fromStart moves the list back to its first item after the new verses are set.
            if(fromStart){
                activity.verseLayoutManager.scrollToPosition(0)
            }
        }

    }
}
