package com.raltetra.bible

import c.a.a.b_2
import c.a.a.f_2
import com.raltetra.bible.util.ProcessPhoenix

/**
 * Closes the dialog, then restarts the app process so that the restored databases are opened
 * again.
 */
object RestartAppListener : f_2.m {

    override fun a(dialog: f_2, which: b_2) {

        dialog.dismiss()

        //trigger the intent to restart the app
        ProcessPhoenix.b(App.instance)
    }

}
