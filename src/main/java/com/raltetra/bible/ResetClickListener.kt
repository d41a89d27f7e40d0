/*
 * Asks before resetting the verse image: clicking opens a "Reset text?" dialog whose OK hands off
 * to ResetDialogListener, which reads the activity and verse back from here.
 */
package com.raltetra.bible

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

internal class ResetClickListener(val activity: ImageCreaterActivity, val verse: Verse) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val builder: MaterialDialog.Builder = MaterialDialog.Builder(activity)
        builder.title("Reset text?")
        builder.positiveText("OK")
        builder.onPositive(ResetDialogListener(this))
        builder.negativeText("Cancel")
        builder.show()
    }
}
