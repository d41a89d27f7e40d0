/*
 * Shows recently opened chapters as one tappable line each and passes the tapped entry and its
 * position to an external listener. The list is supplied by the caller and is only read here. Each
 * bind applies the app's current font, so a font change shows up as rows are rebound.
 */
package com.raltetra.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R

class RecentAdapter(private val mainActivity: Context, private val recents: java.util.ArrayList<RecentData>) : RecyclerView.Adapter<RecentAdapter.RecentViewHolder>() {

    var listener: RecentListener? = null

    private fun notifyItemClicked(position: Int, data: RecentData) {
        listener?.onRecentClick(position,data)
    }

    fun getCount(): Int {
        return recents.size
    }

    /**
     * Indexes the list directly, so an out-of-range position throws instead of returning null.
     */
    fun getRecent(position: Int): RecentData? {
        return recents[position]

    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        val recent = getRecent(position)
        if (recent != null) {
            // The font is looked up on every bind, so rows follow the app's current font name.
            holder.titleView?.typeface =
                App.ensureInitialized().getTypeface(App.instance.currentFontName)

            // Builds the row text from the book name, chapter and bible name. For example, book
            // Ruth, chapter 2 and bible name B give "Ruth 2  [ B]".
            holder.titleView?.text = recent.bookName + " " + recent.chapter + "  [ " + recent.bibleName+"]"
            // The click handler captures the position at bind time, and the listener gets that
            // position with its entry.
            holder.itemView.setOnClickListener {
                notifyItemClicked(position,recent)
            }
        }
    }



    override fun getItemCount(): Int {
        return getCount()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val inflater = LayoutInflater.from(mainActivity)
        return RecentViewHolder(
                inflater.inflate(
                        R.layout.simplle_adapter,
                        parent,
                        false
                )
        )
    }

    /**
     * Uses the position as the stable id, so an id follows the slot and not the entry.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    inner class RecentViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        val titleView: TextView? = itemView.findViewById(R.id.title_tv)

    }

}
