package com.raltetra.bible

/**
 * Names of a book given by its absolute index (0 Genesis ... 65 Revelation).
 */
object BookNames {
    /**
     * An out-of-range index or a missing bible, part or book gives null, which the functions below
     * turn into an empty string.
     */
    private fun book(bookIndex: Int, bible: Bible?): Book? =
        bible?.parts?.getOrNull(bookIndex.getTestament(bible))?.books?.getOrNull(bookIndex.toTestamentBookIndex(bible))

    fun bookName(bookIndex: Int, bible: Bible?): String = book(bookIndex, bible)?.name ?: ""

    fun bookLabel(bookIndex: Int, bible: Bible?): String = book(bookIndex, bible)?.shortName ?: ""
}
