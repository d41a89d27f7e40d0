package com.raltetra.bible

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import et.tigrinya.tigrigna.bible.R

/**
 * The strip of backgrounds: bundled ones show their drawable, downloaded ones their file, online
 * ones not yet downloaded a download mark (and a progress indicator while downloading).
 */
class ImageAdapter(private val context: Context, val images: ArrayList<ImageData>?) :
    RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

    /** Positions whose download is running. */
    val downloading = SparseBooleanArray()

    /** Called with the position of a tapped item that needs no download. */
    var itemClickListener: ((Int) -> Unit)? = null

    private var listener: ImageListener? = null

    fun setOnItemClick(l: (Int) -> Unit) {
        itemClickListener = l
    }

    fun setListener(l: ImageListener?) {
        listener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With a null list getItemCount is 0, so binding never reaches a null list.
        val data = images!![position]
        val file = data.file
        // Holders are reused, so every branch sets the image, and the last branch clears a picture
        // left from another item. isResource wins over isDownloaded.
        when {
            data.isResource -> holder.image.setImageResource(data.imageResId)
            data.isDownloaded && file != null -> Picasso.get().load(file).into(holder.image)
            else -> holder.image.setImageDrawable(null)
        }
        holder.downloadMark.visibility = if (data.isResource || data.isDownloaded) View.GONE else View.VISIBLE
        // Positions not in the array read false.
        holder.progress.visibility = if (downloading.get(position)) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = images?.size ?: 0

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
        val progress: View = v.findViewById(R.id.progress)
        val downloadMark: View = v.findViewById(R.id.download_mark)

        init {
            // Set once per holder, not on each bind. The holder is passed because the position it
            // shows changes as it is reused.
            v.setOnClickListener(DownloadClickListener(this))
        }

        fun getOwner(): ImageAdapter = this@ImageAdapter
    }
}
