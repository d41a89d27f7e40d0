package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Runs the stored request's askAgain() again from the storage dialog's button.
 */
internal class StoragePermissionRetryListener(private val request: com.github.florent37.runtimepermission.PermissionResult) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        this.request.askAgain()
    }
}
