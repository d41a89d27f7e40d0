/*
 * Single-method callback interface that receives the selected Verse.
 */
package com.raltetra.bible.util

import com.raltetra.bible.Verse

interface VerseListener {
    fun onVerseSelected(verse: Verse)
}
