/*
 * Hides the soft keyboard of the window that holds the given text field. It is a Runnable so the
 * call can be posted.
 */
package com.raltetra.bible

import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class HideKeyboardRunnable(private val manager: InputMethodManager, private val text: EditText): Runnable{
    override fun run() {
        manager.hideSoftInputFromWindow(text.windowToken, 0)
    }
}
