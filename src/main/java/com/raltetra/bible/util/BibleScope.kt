/*
 * Enum of five fixed scope values, from CURRENT_BOOK to ALL.
 */
package com.raltetra.bible.util

enum class BibleScope { CURRENT_BOOK, OLD_TESTAMENT, NEW_TESTAMENT, APOCRYPHA, ALL }
