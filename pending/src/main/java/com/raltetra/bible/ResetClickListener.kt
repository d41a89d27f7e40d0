package com.raltetra.bible

import android.view.View
import c.a.a.f_2

/**
 * Asks for confirmation before redrawing the verse text.
 */
internal class ResetClickListener(val activity: ImageCreaterActivity, val verse: Verse) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val builder: f_2.d_2 = f_2.d_2(activity)
        builder.e("Reset text?")
        builder.d("OK")
        // Confirming runs ResetDialogListener, which rebuilds the stickers.
        builder.c(ResetDialogListener(this))
        builder.b("Cancel")
        builder.d()
    }
}
