/*
 * Data class bundling a verse list, a count and a multiword flag.
 */
package com.raltetra.bible.util

import com.raltetra.bible.Verse

data class SearchResult(val result: ArrayList<Verse>, val count: Int, val multiword: Boolean)
