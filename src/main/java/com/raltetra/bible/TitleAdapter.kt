/*
 * Binds a list of saved titles to rows that show the name, the verse count and the modified date.
 * A tap on a row reports its position to an optional click callback, and the share button sends
 * the title's file through a chooser. Each holder keeps the Title it was last bound to, so the
 * listeners set once in init act on the current row.
 */
package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class TitleAdapter(
	context: Context,
	private var titles: ArrayList<Title>
): RecyclerView.Adapter<TitleAdapter.TitleViewHolder>() {
	
	/**
	 * Used for string resources, the FileProvider URI and starting the share chooser.
	 */
	val context = context
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
		val view = LayoutInflater.from(parent.context)
			.inflate(R.layout.title_adapter, parent, false)
		return TitleViewHolder(view)
	}
	
	override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
		holder.bind(titles[position])
	}
	
	override fun getItemCount(): Int {
		return titles.size
	}
	
	/**
	 * Replaces the whole list and redraws every row.
	 */
	fun setTitles(titles: ArrayList<Title>) {
		this.titles = titles
		notifyDataSetChanged()
	}
	
	private var itemClickListener: ((Int) -> Unit)? = null
	
	fun setItemClickListener(listener: ((Int) -> Unit)?) {
		itemClickListener = listener
	}
	
	inner class TitleViewHolder (
		itemView: View
	): RecyclerView.ViewHolder(itemView) {
		private val titleName = itemView.findViewById<TextView>(R.id.title_name)
		private val verseCount = itemView.findViewById<TextView>(R.id.verseCount)
		private val dateCreated = itemView.findViewById<TextView>(R.id.dateCreated)
		private val shareButton = itemView.findViewById<ImageButton>(R.id.share)
		
		/**
		 * Set by bind(), and read by the share handler through getTitle().
		 */
		private var title:Title? = null
		
		fun bind(title: Title?) {
			this.title = title
			this.title?.let {
				titleName.text = it.title
				// The count is the title's number of verses, appended to the verse label.
				verseCount.text = context.getString(R.string.verse) + it.verses.size
				val simpleDateFormat = SimpleDateFormat("dd MMM yyyy")
				// dateModified is read as epoch milliseconds, as Date(long) expects.
				dateCreated.text = simpleDateFormat.format(Date(it.dateModified))
			}
		}
		
		init {
			shareButton.setOnClickListener {
				// Nothing is shared when the title has no file.
				getTitle()?.file?.let {
					val shareIntent = Intent().apply {
						action = Intent.ACTION_SEND
						type = "application/*"
						// The authority string must match the FileProvider declared in the
						// manifest, or getUriForFile throws.
						putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "et.tigrinya.tigrigna.bible.fileprovider", it))
						// The receiving app needs this grant to read the content URI.
						addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					}
					context.startActivity(Intent.createChooser(shareIntent, "Send Titles"))
				}
			}
			
			itemView.setOnClickListener {
				itemClickListener?.let {
					it(adapterPosition)
				}
			}
		}
		
		fun getTitle(): Title? {
			return title
		}
	}
}
