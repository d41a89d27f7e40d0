package com.raltetra.bible

/** Number formats for the reminder time on a plan card, such as "7:05". */
object TextDirectionUtils {
    fun formatHour(hour: Int): String = hour.toString()

    /**
     * Minutes are padded to two digits and hours are not: 7 and 5 give "7:05".
     */
    fun formatMinute(minute: Int): String = String.format("%02d", minute)
}
