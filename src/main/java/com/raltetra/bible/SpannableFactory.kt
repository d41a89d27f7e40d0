package com.raltetra.bible

import android.text.Spannable

/**
 * A Spannable factory that returns a source that is already a Spannable as it is, rather than
 * building a new one.
 */
class SpannableFactory : Spannable.Factory() {
    override fun newSpannable(source: CharSequence?): Spannable {
        return if (source is Spannable) source else super.newSpannable(source)
    }
}
