@file:JvmName("TextUtilsKt")

package com.raltetra.bible

import android.os.Build
import android.text.Html

fun String?.toSpanned() = fromHtml(this)

/**
 * Reads the first match of the Strong's digits pattern, or 0 when nothing matches or the match
 * does not fit in an Int.
 */
private fun String.parseLeadingInt(): Int {
    return DpUtils.strongsDigitsRegex().find(this)?.value?.toIntOrNull() ?: 0
}

@Suppress("DEPRECATION")
private fun fromHtml(s: String?): CharSequence {
    // From API 24 the compact mode is used; older releases only offer the one-argument form. A
    // null input goes straight to Html.fromHtml.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)
    } else Html.fromHtml(s)
}

/**
 * True only when the whole string is digits in angle brackets, such as "<123>".
 */
fun String.isStrongDigitsOnly(): Boolean {
    return "<[0-9]+>".toRegex().matches(this)
}

/**
 * Convert the input string to an integer. If the input is not an integer, return the first number
 * matched by the Strong's digits pattern, or 0.
 * */
fun String.toIntOrFirst(): Int {
    return this.toIntOrNull() ?: parseLeadingInt()
}

/**
 * Offsets are fixed counts: testament 0 starts at 0, 1 at 39, anything else at 66; for example
 * book 5 of testament 1 becomes 44. The Bible argument is not read.
 */
fun Int.toAbsoluteBookIndex(testaments: Int, b: Bible?): Int {
    return when (testaments) {
        0 -> this
        1 -> this + 39
        else -> this + 66
    }
}

/**
 * Inverse of toAbsoluteBookIndex: 0 to 38 gives 0, 39 to 65 gives 1, 66 and up gives 2.
 */
fun Int.getTestament(b: Bible?): Int {
    return when {
        this < 39 -> 0
        this < 66 -> 1
        else -> 2
    }
}

/**
 * Removes the testament offset, so 44 becomes 5 and 70 becomes 4.
 */
fun Int.toTestamentBookIndex(b: Bible?): Int {
    return when {
        this >= 66 -> this - 66
        this >= 39 -> this - 39
        else -> this
    }
}
