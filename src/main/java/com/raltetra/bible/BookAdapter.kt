/*
 * Shows either the books of the navigator's current part (partMode true) or the chapters of its
 * current book (partMode false) as a list of title rows. Tapping a row records it in selectedIndex
 * and moves the navigator there. The navigator's listener then calls refresh(), which clears the
 * selection when the part or book changed and rebinds every row. bind() reads the adapter's shared
 * typeface, text size and selectedIndex, so any change to these needs a data-set notification
 * before rows show it.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R
import kotlin.math.min

@Suppress("NewApi")
class BookAdapter(val navigator: BibleNavigator, val partMode: Boolean = true) : RecyclerView.Adapter<BookAdapter.BookViewHolder>() {
	var typeface: Typeface = Typeface.DEFAULT
		private set
	private var textSize = 16f
	var listener: OnItemSelectedListener? = null
		private set
	/**
	 * Last part and book seen from the navigator; refresh() compares against them and then
	 * overwrites them.
	 */
	private var partIndex: Int
		private set
	private var bookIndex: Int
		private set
	/**
	 * Row shown as selected in bind; -1 means no row is selected.
	 */
	private var selectedIndex: Int = 0

	init {
		// Snapshots the navigator's part and book so refresh() can tell whether they changed.
		bookIndex = navigator.bookIndex
		partIndex = navigator.partIndex
		// Every navigator notification, including the one sent from navigateTo in part mode, runs
		// refresh().
		navigator.addListener { _, _, _ -> refresh() }
		selectedIndex = navigator.chapter - 1
		selectedIndex = -1
	}

	private fun refresh() {
		// The selection is cleared when the part changes, and in chapter mode also when the
		// book changes.
		if (partMode) {
			if (partIndex != navigator.partIndex) selectedIndex = -1
		} else {
			if (bookIndex != navigator.bookIndex ||
				partIndex != navigator.partIndex) {
				selectedIndex = -1
				notifyItemRangeChanged(0, itemCount - 1)
			}
		}
		partIndex = navigator.partIndex
		bookIndex = navigator.bookIndex
		if (navigator.chapter == 1) {
			// just switched chapters
		}
		// A full rebind is needed because the row count itself changes when the part or book
		// changes.
		notifyDataSetChanged()
	}

	fun selectCurrent() {
		if (partMode) {
			// In part mode each row is a book, so the navigator's book index is used directly as
			// the row index.
			selectedIndex = navigator.bookIndex
			notifyDataSetChanged()
		} else {
			// The navigator's chapter is 1-based and rows are 0-based, so chapter 1 selects row
			// 0.
			selectedIndex = navigator.chapter - 1
			notifyDataSetChanged()
		}
	}

	fun setTypeface(typeface: Typeface?, notifyDataSetChanged: Boolean = false) {
		// A null typeface falls back to SERIF, not to the DEFAULT used at construction.
		this.typeface = typeface ?: Typeface.SERIF
		if (notifyDataSetChanged) {
			notifyDataSetChanged()
		}
	}

	override fun onCreateViewHolder(group: ViewGroup, viewType: Int): BookViewHolder {
		val view = LayoutInflater.from(group.context).inflate(R.layout.book_adapter, group, false)
		return BookViewHolder(view)
	}

	fun setTextSize(size: Float) {
		// An unchanged size returns early and skips a full rebind.
		if (textSize == size) return
		textSize = size
		notifyDataSetChanged()
	}

	fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
		this.listener = listener
	}

	override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
		holder.bind(position, partMode)
	}

	override fun getItemCount(): Int {
		return if (partMode) {
			// When there is no current part or book the list is empty instead of failing.
			if (navigator.getCurrentPart()?.books == null) {
				0
			} else navigator.getCurrentPart()?.books!!.size
		} else {
			if (navigator.getCurrentBook() == null) {
				0
			} else {
				navigator.getCurrentBook()!!.chapterCount
			}
		}
	}

	override fun getItemId(position: Int): Long {
		// Ids are spaced by 200, so row 3 gets id 600.
		return position.toLong() * 200
	}

	inner class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		/**
		 * Nullable here, but bind() uses !!, so the layout must contain title_tv.
		 */
		private val titleView: TextView? = itemView.findViewById(R.id.title_tv)

		init {
			itemView.setOnClickListener { onSelect() }
			titleView?.let {
				// The typeface is set once at creation, and bind() sets it again so recycled rows
				// pick up later setTypeface calls.
				it.typeface = typeface
				it.paintFlags = it.paintFlags or Paint.SUBPIXEL_TEXT_FLAG
			}
			// Chapter numbers are centred only in chapter mode and only on API 17 or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !partMode) titleView?.textAlignment =
				View.TEXT_ALIGNMENT_CENTER
		}

		private fun onSelect() {
			// Clicks on a row that has no adapter position, such as one being removed, are
			// ignored.
			if (adapterPosition == RecyclerView.NO_POSITION) return
			selectedIndex = adapterPosition
			navigateTo(selectedIndex)
			// Rebinding everything is what clears the highlight on the row that was selected
			// before.
			notifyDataSetChanged()
		}

		private fun navigateTo(position: Int) {
			if (partMode) {
				navigator.setBookAndReset(position, true)
				navigator.notifyListeners(false, true, 0)
			} else {
				// Row 0 becomes chapter 1, and the navigator then clamps it to a valid position.
				navigator.chapter = position + 1
				navigator.clampPosition()
				// The external listener is told only about chapter picks; book picks reach other
				// code through the navigator's listeners.
				listener?.onItemSelected(position)
			}
		}

		@SuppressLint("SetTextI18n")
		fun bind(position: Int, partMode: Boolean) {
			titleView!!.typeface = typeface
			// Dark skins use white text, and light skins use the skin's recents colour.
			titleView.setTextColor(if (!App.skin.isLight) {
				Color.WHITE
			} else App.skin.recents)
			// The user's size is capped at 22sp, so a setting of 30 still draws at 22.
			titleView.textSize = min(22f, textSize)
			if (partMode) {
				val book = navigator.getBook(position, -1)
				titleView.text = book?.name
				titleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
				titleView.setPadding(DpUtils.dpToPx(App.instance.resources, 4f), 0, 0, 0)
			} else {
				// The label is the 1-based chapter number, so row 0 shows "1".
				titleView.text = (adapterPosition + 1).toString() + ""
				titleView.gravity = Gravity.CENTER
			}
			itemView.isSelected = adapterPosition == selectedIndex
		}
	}

	interface OnItemSelectedListener {
		fun onItemSelected(position: Int)
	}
}
