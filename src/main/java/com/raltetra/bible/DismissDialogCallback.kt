/*
 * A button callback that only dismisses its dialog. DISMISS is one shared instance, which works
 * because the callback holds no state.
 */
package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class DismissDialogCallback: MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }


    companion object {
        internal val DISMISS: MaterialDialog.SingleButtonCallback = DismissDialogCallback()
    }
}
