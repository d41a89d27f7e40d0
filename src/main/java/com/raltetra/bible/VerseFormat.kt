package com.raltetra.bible

/**
 * How shared verse references are written.
 */
object VerseFormat {
    /** The version's short name follows the reference. */
    fun showVersionName(bible: Bible): Boolean = bible.metadata.shortName.isNotBlank()

    /** Ethiopic bibles separate chapter and verse with "፥" rather than ":". */
    @Suppress("UNUSED_PARAMETER")
    fun usesEthiopicColon(part: Int): Boolean = MediaUtils.isAmharic(App.instance.position.bible)
}
