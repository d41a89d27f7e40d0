package com.raltetra.bible

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

/**
 * Removes a comparison row from the layout, drops every copy of its Bible name from the shared
 * list and saves the list in the "@@"-joined format. An empty list is saved as an empty string.
 */
internal class RemoveBibleClickListener(private val view: View, private val verse: Verse, private val activity: MainActivity, index: Int, inflater: LayoutInflater, private val layout: LinearLayout, private val list: MutableList<String>): View.OnClickListener{
    override fun onClick(v: View) {
        layout.removeView(view)
        list.removeAll { it == verse.bibleName }
        val li = StringBuilder()
        for (i in 0..list.size - 1) {
            li.append(list[i])
            if(i<list.size - 1){
                li.append("@@")
            }
        }
        activity.preferencesEditor?.putString(App.comparingBiblesPrefKey,li.toString())?.apply()

    }

}
