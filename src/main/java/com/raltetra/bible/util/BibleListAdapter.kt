/*
 * Drives a RecyclerView list of bibles in which each row shows names, an icon, download, update or
 * progress state, edit-mode delete and send buttons, and a marker on the selected row. Clicking a
 * download button starts a preset download through VersionsActivity and records the download name
 * in statusByPosition under that row's index. The constructor registers a completion listener on
 * the shared DownloadTracker instance, and it stays registered until clearListener is called. When
 * a download finishes, the listener matches its name against statusByPosition, updates that row's
 * Bible, and redraws the row.
 */
package com.raltetra.bible.util

import android.app.Activity
import android.app.DownloadManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog

import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.model.DownloadTracker
import com.raltetra.bible.model.VersionConfig
import com.raltetra.bible.model.VersionDialogs.BibleSelectionListener
import com.raltetra.bible.model.VersionsActivity

import et.tigrinya.tigrigna.bible.R

/**
 * The given Activity is kept for building dialogs and for the VersionsActivity download, delete
 * and share calls.
 */
class BibleListAdapter(context: Activity) : RecyclerView.Adapter<BibleListAdapter.VersionViewHolder>() {

    val activity: Activity = context
    var changeListener: BibleSelectionListener? = null

    /**
     * Assigning a new list, or null for an empty list, redraws every row. Rows are inserted and
     * removed in place later, so the adapter and its caller share this same list object.
     */
    var bibles: ArrayList<Bible>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Switching edit mode redraws all rows so that each row's delete and send group is shown or
     * hidden.
     */
    var editMode: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // Refreshes both the previously selected row and the newly selected one
    var selectedPosition: Int = -1
        set(value) {
            // The previous row is redrawn to clear its marker before the index changes, and the
            // new row is then redrawn to draw it.
            notifyItemChanged(field)
            field = value
            notifyItemChanged(field)
        }


    // Download names of pending downloads, keyed by the row that started them
    val statusByPosition = SparseArray<String>()

    /**
     * The tracker holds a single listener, so building a second adapter replaces this one's
     * callback.
     */
    init {
        DownloadTracker.instance.setListener(object : DownloadTracker.CompletionListener {
            override fun onFinished(id: Long, name: String?) {
                if (name == null) return
                // Every recorded entry is scanned, so one finished download refreshes every row
                // that recorded the same name.
                for (i in 0 until statusByPosition.size()) {
                    if (name == statusByPosition.valueAt(i)) {
                        val position = statusByPosition.keyAt(i)
                        // If the list has shrunk since the download started, the stored index may
                        // be past its end, and the entry is skipped.
                        val oldVer = bibles?.getOrNull(position) ?: continue

                        if (oldVer.preset()?.region == "ethiopia") {
                            // Swap the placeholder for the bible that is now loaded
                            val newVer = App.ensureInitialized().findBible(oldVer.preset()!!.bibleName)
                            if (newVer != null) {
                                // Inserting first pushes the old entry to position + 1, and
                                // removing it then leaves the new bible at the original index, so
                                // the other stored indexes stay valid.
                                bibles!!.add(position, newVer)
                                bibles!!.remove(oldVer)
                            }
                        } else if (oldVer.source == null) {
                            val version = if (oldVer.preset() != null) {
                                BibleListBuilder.getVersionStore().findVersion(oldVer.preset()!!.presetName)
                            } else {
                                // With no preset, the version name is whatever follows the first
                                // colon. For "version:preset_name:X" the first colon is at index
                                // 7, which gives "preset_name:X". With no colon, indexOf returns
                                // -1 and the whole name is used.
                                BibleListBuilder.getVersionStore().findVersion(name.substring(name.indexOf(":") + 1))
                            }
                            oldVer.source = version
                            // The preset is cleared only once a version was found, so the row
                            // stops being treated as downloadable.
                            if (oldVer.source != null) {
                                oldVer.setPreset(null)
                            }
                        }

                        notifyItemChanged(position)
                    }
                }
            }
        })
    }

    /**
     * Detaches this adapter's callback from the shared tracker so finished downloads no longer
     * reach it.
     */
    fun clearListener() {
        DownloadTracker.instance.setListener(null)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bible_list, parent, false)
        return VersionViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list shows as an empty list.
        return bibles?.size ?: 0
    }

    override fun onBindViewHolder(holder: VersionViewHolder, position: Int) {
        // If the list is null the holder is left unbound.
        val bible = bibles?.get(position) ?: return
        holder.longNameView.text = bible.metadata.name
        holder.shortNameView.text = bible.metadata.shortName
        // Database-based bibles show the active icon only when their source exists and reports
        // itself active. All other bibles always show the active icon.
        if (bible.isDatabaseBased) {
            if (bible.source != null && bible.source!!.isActive()) {
                holder.iconView.setImageResource(R.mipmap.ic_bible_icon)
            } else {
                holder.iconView.setImageResource(R.mipmap.ic_bible_inactive)
            }
        } else {
            holder.iconView.setImageResource(R.mipmap.ic_bible_icon)
        }
        // The delete and send buttons appear only in edit mode and only for bibles that have a
        // source or a file.
        if (editMode && (bible.source != null || bible.file != null)) {
            holder.buttonGroup.visibility = View.VISIBLE
        } else {
            holder.buttonGroup.visibility = View.GONE
        }

        if (bible.preset() != null) {
            // The status is looked up by the same "version:preset_name:" name that onClick stores
            // when it starts a download.
            val id = "version:preset_name:${bible.preset()!!.presetName}"
            val status = DownloadTracker.instance.getStatusByName(id)
            // A pending or running download hides the button and shows the spinner. Any other
            // status leaves the download button visible for preset rows.
            val inProgress = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
            holder.downloadButton.setImageResource(R.drawable.ic_download_small)
            if (inProgress) {
                holder.downloadButton.visibility = View.GONE
                holder.progressView.visibility = View.VISIBLE
            } else {
                holder.downloadButton.visibility = View.VISIBLE
                holder.progressView.visibility = View.GONE
            }
        } else if (bible.source != null) {
            val id = "version:preset_name:${bible.source!!.presetName}"
            val status = DownloadTracker.instance.getStatusByName(id)
            val inProgress = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
            if (inProgress) {
                holder.downloadButton.visibility = View.GONE
                holder.downloadButton.setImageResource(R.drawable.ic_download_small)
                holder.progressView.visibility = View.VISIBLE
            } else if (VersionsActivity.hasUpdate(bible.source)) {
                holder.downloadButton.setImageResource(R.drawable.ic_update_txt)
                holder.downloadButton.visibility = View.VISIBLE
                holder.progressView.visibility = View.GONE
            } else {
                holder.downloadButton.setImageResource(R.drawable.ic_download_small)
                holder.downloadButton.visibility = View.GONE
                holder.progressView.visibility = View.GONE
            }
        } else {
            holder.downloadButton.setImageResource(R.drawable.ic_download_small)
            holder.downloadButton.visibility = View.GONE
            holder.progressView.visibility = View.GONE
        }

        // The start drawable marks audio and the end drawable marks the selected row. 0 means no
        // drawable on that side.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.shortNameView,
            if (bible.hasAudio()) R.drawable.ic_action_audio else 0,
            0, if (position == selectedPosition)
                R.drawable.ic_selected_small else 0, 0)
    }

    /**
     * Holds the row's views and routes every click in the row through one onClick.
     */
    inner class VersionViewHolder(itemview: View)
        : RecyclerView.ViewHolder(itemview), View.OnClickListener {
        val shortNameView: TextView = itemview.findViewById(R.id.short_name)
        val iconView: ImageView = itemview.findViewById(R.id.textView7)
        val longNameView: TextView = itemview.findViewById(R.id.long_name)
        val downloadButton : ImageView = itemview.findViewById(R.id.dl_btn)
        val progressView : View = itemview.findViewById(R.id.dl_progress)
        val buttonGroup : Group = itemview.findViewById(R.id.btn_group)
        val deleteButton: View = itemview.findViewById(R.id.delete_btn)
        val sendButton: View = itemview.findViewById(R.id.send_btn)

        init {
            downloadButton.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
            sendButton.setOnClickListener(this)
            itemview.setOnClickListener(this)
        }

        /**
         * Dispatches on which view was clicked. Each branch reads adapterPosition at click time
         * and ignores positions that are not in the list.
         */
        override fun onClick(view: View?) {
            if (view == downloadButton) {
                val bible = bibles?.getOrNull(adapterPosition) ?: return
                // The button acts only for a bible with a preset, or for an installed source that
                // has an update. The preset is looked up by the source's preset name when the
                // bible has none of its own.
                if (bible.preset() != null || VersionsActivity.hasUpdate(bible.source)) {
                    val preset = if (bible.preset() != null) bible.preset() else VersionConfig.get().getPreset(bible.source!!.presetName)
                    if (preset != null) {
                        VersionsActivity.downloadPreset(activity, preset)
                        val id = "version:preset_name:${preset.presetName}"
                        // The row index is recorded so that the completion listener can find which
                        // row to update when a download with this name finishes.
                        statusByPosition.put(adapterPosition, id)
                        notifyItemChanged(adapterPosition)
                    }
                }
            } else if (view == deleteButton) {
                val bible = bibles?.getOrNull(adapterPosition)
                if (bible != null) {
                    // Starts as true to match the checkbox, which is shown already checked.
                    var deleteAudio = true
                    // The currently opened version cannot be deleted
                    val isSelected = adapterPosition == selectedPosition
                    val dialog = MaterialDialog.Builder(activity)
                    dialog.content(if (isSelected)
                        "This version/translation is currently opened and it can't be deleted. please try again after changing the the current version." else
                        "Are you sure to delete this version/translation?")
                    dialog.negativeText("Cancel")
                    // For the opened version the dialog only explains the refusal and offers
                    // Cancel.
                    if (!isSelected) {
                        dialog.checkBoxPrompt("Delete audio if available",
                            true, object : CompoundButton.OnCheckedChangeListener {
                                override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                                    deleteAudio = checked
                                }
                            })
                        dialog.positiveText("Delete")
                        dialog.onPositive { dialog: MaterialDialog, _ ->
                            VersionsActivity.deleteVersion(activity, bible.source, bible,
                                dialog.isPromptCheckBoxChecked() || deleteAudio)
                            // The position is read again when the confirmation arrives, not when
                            // the dialog was opened.
                            val position = adapterPosition
                            bibles?.removeAt(position)
                            // Removing a row above the selection moves the selected index down by
                            // one. Going through the setter redraws the affected rows.
                            if (selectedPosition > position) selectedPosition--
                            notifyItemRemoved(position)
                        }
                    }
                    dialog.build().show()
                }
            } else if (view == sendButton) {
                val bible = bibles?.getOrNull(adapterPosition)
                if (bible != null) {
                    // The source is always passed. The bible itself is passed only when it is not
                    // database-based.
                    VersionsActivity.shareVersion(activity, bible.source,
                        if (bible.isDatabaseBased) null else bible)
                }
            } else if (view == itemView) {
                val bible = bibles?.getOrNull(adapterPosition) ?: return
                // The listener is told only about bibles that can be opened: non-database bibles,
                // or database bibles that have a source.
                if (!bible.isDatabaseBased || bible.source != null) {
                    changeListener?.onBibleSelected(bible)
                }

                // Bibles that still have a preset are not marked as selected.
                if (bible.preset() == null) {
                    selectedPosition = adapterPosition
                    notifyItemChanged(adapterPosition)
                }
            }
        }


    }
}
