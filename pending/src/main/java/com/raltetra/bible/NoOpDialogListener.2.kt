package com.raltetra.bible

import c.a.a.b_2
import c.a.a.f_2

/**
 * Shared listener that ignores the button press.
 */
internal object NoOpDialogListener : f_2.m {
    override fun a(dialog: f_2, which: b_2) {}
}
