/*
 * Dialog button callback for the restart prompt after a restore: it dismisses the dialog and
 * restarts the app process through ProcessPhoenix.
 */
package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.processphoenix.ProcessPhoenix

object RestartAppListener : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {

        dialog.dismiss()

        //trigger the intent to restart the app
        ProcessPhoenix.triggerRebirth(App.instance)
    }

}
