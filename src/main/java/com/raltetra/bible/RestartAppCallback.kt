package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.processphoenix.ProcessPhoenix

/**
 * Dismisses the dialog and then restarts the app process through ProcessPhoenix, using the
 * application instance. RESTART is a shared instance.
 */
internal class RestartAppCallback: MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
        ProcessPhoenix.triggerRebirth(App.instance)
    }


    companion object {
        internal val RESTART = RestartAppCallback()
    }

}
