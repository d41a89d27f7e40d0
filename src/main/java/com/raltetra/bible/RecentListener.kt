/*
 * Callback for a tap on a recent entry, with its list position and data.
 */
package com.raltetra.bible

interface RecentListener {
    fun onRecentClick(position: Int, data: RecentData)
}
