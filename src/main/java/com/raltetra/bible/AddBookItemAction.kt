/*
 * Builds one tappable label for a book skin and adds it to the given layout when the action is
 * invoked. The label uses the book's name, font, style and color, and shows a check drawable when
 * the book equals App.skin. Tapping it stores the book name in preferences, applies the skin,
 * tells the activity the Bible changed and clears the sheet's cached views.
 */
package com.raltetra.bible

import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import et.tigrinya.tigrigna.bible.R

internal class AddBookItemAction(private val activity: MainActivity, private val book: BookItem, private val sheet: SettingsBottomSheet, private val layout: LinearLayout, private val params: LinearLayout.LayoutParams): () -> Unit{
    inner class BookItemClickListener: View.OnClickListener{
        override fun onClick(v: View) {

            // If preferencesEditor is null, both editor calls are skipped: the choice is not
            // saved, but the skin still changes.
            activity.preferencesEditor?.putString(App.bookPrefKey, book.name)
            activity.preferencesEditor?.apply()
            activity.selectSkin(book)

            activity.onBibleChanged()
            sheet.clearViewCache()
        }
    }

    override fun invoke() {
        addItemView()
    }



    private fun addItemView(){
        val item = AppCompatTextView(activity)
        item.text=book.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            item.setForeground(ContextCompat.getDrawable(activity, R.drawable.selectable_list))
        }
        item.setTextSize(13f)

        // The text shrinks from 13sp down to 7sp in 1sp steps, so long names fit the cell.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(item, 7, 13,
                1, TypedValue.COMPLEX_UNIT_SP)
        item.typeface = book.font
        item.gravity = Gravity.CENTER
        val currentSkin = App.skin

        if(book==currentSkin){
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(item, R.drawable.ic_selected_small,0,0,0)
        }
        // This applies book.fontStyle on top of the typeface set above. Assigning the typeface
        // again afterwards would drop the style.
        item.setTypeface(item.typeface, book.fontStyle)
        item.setTextColor(book.color)
        item.isClickable=true
        item.setOnClickListener(BookItemClickListener())
        layout.addView(item, params)
    }
}
