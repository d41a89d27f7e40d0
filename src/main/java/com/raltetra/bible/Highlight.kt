/*
 * Holds one coloured span from start to end, comparable so that a list of highlights can be
 * sorted.
 */
package com.raltetra.bible

data class Highlight(
	val start: Int = 0,
	var end: Int = 0,
	val color: Int = 0
) : Comparable<Highlight> {
	
	override operator fun compareTo(other: Highlight): Int {
		// This span sorts first if it strictly contains the other, so (0,10) precedes (2,5); equal
		// starts order by end, and color is never compared.
		return if (other.start > start && other.end < end) {
			-1
		} else if (other.start <= start)
			(if (start == other.start)
				end.compareTo(other.end) else 1) else -1
	}
	
	override fun equals(other: Any?): Boolean {
		// Unlike compareTo, equality also requires the same color.
		return this === other || (other is Highlight
		        && start == other.start && end == other.end && color == other.color)
	}
	
	override fun hashCode(): Int {
		return (31 * start + end) * 31 + color
	}
	
	override fun toString(): String {
		return "HighlightData(start=$start, end=$end, color=$color)"
	}
}
