package com.raltetra.bible

import c.a.a.b_2
import c.a.a.f_2

/**
 * Used where a button only needs to close the dialog, with nothing else to do.
 */
object NoOpDialogListener : f_2.m {

    override fun a(dialog: f_2, which: b_2) {}

}
