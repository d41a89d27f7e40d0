/*
 * Enum of three fixed match modes: ANY, WHOLE and EXACT.
 */
package com.raltetra.bible.util

enum class MatchMode { ANY, WHOLE, EXACT
}
