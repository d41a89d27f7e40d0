package com.raltetra.bible

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Runs the stored request's a() again from the storage dialog's button.
 */
internal class StoragePermissionRetryListener(private val request: c.c.a.a.c_2) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        this.request.a()
    }
}
