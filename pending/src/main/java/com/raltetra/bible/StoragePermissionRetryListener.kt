package com.raltetra.bible

import c.a.a.b_2
import c.a.a.f_2

/**
 * Runs the stored request's a() again from the storage dialog's button.
 */
internal class StoragePermissionRetryListener(private val request: c.c.a.a.c_2) : f_2.m {
    override fun a(dialog: f_2, which: b_2) {
        this.request.a()
    }
}
