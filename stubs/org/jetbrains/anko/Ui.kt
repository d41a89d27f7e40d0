// Small stand-in for the Anko library's members that this app calls: alert dialogs, editText, textColor, share and clipboardManager.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Collects what an [alert] block sets and builds an [AlertDialog] from it. */
class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var title: CharSequence? = null
        set(value) {
            field = value
            builder.setTitle(value)
        }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

/** Uses a vertical LinearLayout, filled by [init], as the dialog's view. */
fun AlertBuilder.customView(init: ViewGroup.() -> Unit) {
    builder.setView(LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        init()
    })
}

fun ViewGroup.editText(init: EditText.() -> Unit): EditText =
    EditText(context).apply(init).also { addView(it) }

/**
 * This stub can read textColor; Anko's textColor has no usable getter and throws when read.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Opens a chooser to send [text] as plain text; false when no activity can take it. */
fun Context.share(text: String, subject: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    return try {
        startActivity(Intent.createChooser(intent, null))
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
