package com.raltetra.bible

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Click handler for an image row: starts a Picasso download for a remote image not yet on disk,
 * otherwise hands the position to the owner's itemClickListener.
 */
class DownloadClickListener(private val holder: ImageAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {

        if (holder.getOwner().images?.get(holder.adapterPosition)?.isResource == false) {
            if (holder.getOwner().images?.get(holder.adapterPosition)?.isDownloaded == false) {
                // A download already running for this position ignores repeat clicks until it
                // succeeds or fails.
                if (holder.getOwner().downloading.get(holder.adapterPosition)) {
                    return
                }
                val imageData = holder.getOwner().images?.get(holder.adapterPosition) ?: return

                if (imageData.url?.isNotBlank() != true) {
                    return
                }

                val uri = Uri.parse(imageData.url)

                // The saved file is named after the last path segment of the URL, so two URLs
                // ending in the same segment share one file.
                val file = File(App.instance.filesDir, uri.lastPathSegment)

                val target = ImageDownloadTarget(file)

                // Picasso holds targets weakly, so the target is kept in loading until a callback
                // runs; else it may be collected before the bitmap arrives.
                loading.add(target)
                Picasso.get()
                        .load(uri)
                        .into(target)

                // The flag is set after the load is started; the row refresh below lets the row
                // show the in-progress state.
                holder.getOwner().downloading.put(holder.adapterPosition, true)

                holder.getOwner().notifyItemChanged(holder.adapterPosition)

                return
            }
        }

        holder.getOwner().itemClickListener?.invoke(holder.adapterPosition)

    }

    companion object {
        /** Targets whose download is running. */
        private val loading = HashSet<Target>()
    }

    inner class ImageDownloadTarget(private val file: File) : Target {

        /**
         * Captured when the target is made, so the callbacks update the row that was clicked even
         * if the holder is later rebound.
         */
        val position = holder.adapterPosition

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }

        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
            loading.remove(this)

            // The list may have shrunk since the download began; out-of-range positions are
            // dropped without touching state.
            if (position < 0 || position >= holder.getOwner().images?.size ?: 0) {
                return
            }

            holder.getOwner().downloading.delete(position)
            holder.getOwner().notifyItemChanged(position)

        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            loading.remove(this)

            // Compressing and writing the file runs off the main thread; the row is updated back
            // on it.
            doAsync {

                if (bitmap != null) {
                    try {

                        val ostream = FileOutputStream(file)

                        // Quality 100 re-encodes as JPEG regardless of the source format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)

                        ostream.close()

                    } catch (e: IOException) {

                    }

                    // A failed write is swallowed, so the item can still be marked downloaded
                    // below.
                    uiThread {
                    if (position < 0 || position >= holder.getOwner().images?.size ?: 0) {
                        return@uiThread
                    }

                    holder.getOwner().images?.get(position)?.isDownloaded = true

                    holder.getOwner().images?.get(position)?.file = file

                    holder.getOwner().downloading.delete(position)

                    holder.getOwner().notifyItemChanged(position)
                    }
                }
            }
        }

    }

}
