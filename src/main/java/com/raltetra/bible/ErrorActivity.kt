package com.raltetra.bible

import android.os.Bundle
import android.view.View
import android.widget.TextView
import et.tigrinya.tigrigna.bible.R

/**
 * Shows an error's title and message, given as extras, with a button that closes the screen.
 */
class ErrorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        // A missing extra is null and shows as empty text.
        findViewById<TextView>(R.id.error_title).text = intent.getStringExtra(ErrorExtras.titleKey)
        findViewById<TextView>(R.id.error_message).text = intent.getStringExtra(ErrorExtras.messageKey)
        findViewById<View>(R.id.error_close).setOnClickListener { finish() }
    }

    /** The keys of the String extras. */
    object ErrorExtras {
        @JvmStatic val titleKey = "extra.error.title"
        @JvmStatic val messageKey = "extra.error.message"
    }
}
