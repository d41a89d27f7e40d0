/*
 * Lists backup files in a RecyclerView, with restore, share and delete buttons on each row.
 * Restore and share go to the external listener. Delete is handled here: after a confirmation
 * dialog, the file is erased from disk and its row is removed. The adapter and its holders share
 * the mutable backups list. A deletion therefore changes the caller's list as well.
 */
package com.raltetra.bible

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import et.tigrinya.tigrigna.bible.R
import java.io.File

class BackupAdapter(context: Context, backups: MutableList<File>?)
    : RecyclerView.Adapter<BackupAdapter.BackupViewHolder>() {

    var listener : BackupItemListener?= null

    var backups: MutableList<File>? = backups
        private set

    var context: Context? = context

    /**
     * The comparison is structural list equality. A list with the same files in the same order is
     * ignored and causes no redraw.
     */
    fun setBackups(backups: MutableList<File>?) {
        if (backups!=this.backups) {
            this.backups = backups
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.backup_adapter_item, parent, false)
        return BackupViewHolder(v)

    }

    override fun getItemCount(): Int {
        return backups?.size ?:0
    }

    override fun onBindViewHolder(holder: BackupViewHolder, position: Int) {
        // A null list leaves the row unbound, but getItemCount reports 0 in that case anyway.
        backups?.get(position)?.run {
            holder.titleView.text = name
        }

    }

    inner class BackupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.title_tv)

        val restoreButton = itemView.findViewById<View>(R.id.restore_now)
        val deleteButton = itemView.findViewById<View>(R.id.delete_btn)
        val shareButton = itemView.findViewById<View>(R.id.share_btn)

        /**
         * One listener serves all three buttons and tells them apart by view identity. Each branch
         * resolves the file from adapterPosition when it is clicked, not when the row is bound.
         */
        private val clickListener = View.OnClickListener { v: View ->
            if (v === restoreButton) {
                // The listener receives null when the list is null.
                listener?.onRestore(backups?.get(adapterPosition))
            } else if (v === deleteButton) {
                // Deletion needs the context to build the dialog. If context is null, the button
                // does nothing.
                context?.let {
                    val dialog = MaterialDialog.Builder(it)
                    dialog.title("Confirm deletion")
                    dialog.content("Are you sure you want to delete this backup? It may not be recovered!")
                    dialog.positiveText("Yes Delete")
                    dialog.negativeText("Cancel")
                    // The file or directory tree is deleted first, then the entry is dropped from
                    // the shared list. notifyItemRemoved keeps the later rows' positions in line
                    // with the list.
                    dialog.onPositive { _, _->
                        backups?.get(adapterPosition)?.run {
                            deleteRecursively()
                        }
                        backups?.removeAt(adapterPosition)
                        notifyItemRemoved(adapterPosition)
                    }
                    dialog.show()
                }

            } else if (v === shareButton) {
                // On Share
                listener?.onShare(backups?.get(adapterPosition))

            }
        }

        init {
            restoreButton.setOnClickListener(clickListener)
            deleteButton.setOnClickListener(clickListener)
            shareButton.setOnClickListener(clickListener)
        }
    }

}
