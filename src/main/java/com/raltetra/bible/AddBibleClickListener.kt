/*
 * Handles taps that add a Bible version to the comparison list. It opens the version dialog, and
 * when the picked version's name is not yet in the shared list, it asks the activity to add a row,
 * appends the name and saves the whole list as one preference string. A repeated pick only shows a
 * short toast.
 */
package com.raltetra.bible

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.raltetra.bible.model.VersionDialogs

internal class AddBibleClickListener(private val activity: MainActivity, private val list: ArrayList<String>, private val layout: LinearLayout, private val index: Int, private val inflater: LayoutInflater): View.OnClickListener{
    override fun onClick(v: View) {

        VersionDialogs.showVersionList(activity, false, null, object: VersionDialogs.BibleSelectionListener {

            override fun onBibleSelected(bibleSelected: Bible?) {
                if (bibleSelected != null) {
                    // Duplicates are found by name, so two versions with the same name count as
                    // one.
                    val found = list.contains(bibleSelected.name)
                    if (found == false) {
                        activity.addBibleRow(bibleSelected, list, layout, index, inflater)
                        list.add(bibleSelected.name)
                        val b = StringBuilder()
                        // Joins the names with "@@" and adds no trailing separator, so [A, B]
                        // becomes "A@@B". RemoveBibleClickListener writes the same format.
                        for(i in 0 .. list.size - 1){
                            b.append(list[i])
                            if(i<list.size - 1){
                                b.append("@@")
                            }
                        }
                        activity.preferences!!.edit().putString(App.comparingBiblesPrefKey,b.toString()).apply()
                    } else {
                        val toast = Toast.makeText(activity, "already added", Toast.LENGTH_SHORT)

                        toast.show()
                    }
                }
            }
        })
    }

}
