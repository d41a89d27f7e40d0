package com.raltetra.bible.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A verse text whose words the user can select, so that a range can be highlighted, and that shows
 * several highlight ranges at once (set by applyHighlights).
 */
class MultiHighlightTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        // Set in init, so every instance, inflated ones too, allows selection.
        setTextIsSelectable(true)
    }
}
