/*
 * When run, adds the given view to the given layout, so the add can be posted and happen later.
 */
package com.raltetra.bible

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

internal class AddViewRunnable(private val view: View, activity: MainActivity, index: Int, inflater: LayoutInflater, private val layout: LinearLayout, list: MutableList<String>): Runnable{
    override fun run() {
        layout.addView(view)
    }
}
