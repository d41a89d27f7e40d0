/*
 * Hides the given CardView panel when the view it is attached to is clicked.
 */
package com.raltetra.bible

import android.view.View
import androidx.cardview.widget.CardView

internal class CloseButtonListener (val panel: CardView):
    View.OnClickListener {

    override fun onClick(v: View)
    {
        panel.visibility = View.GONE
    }

}
