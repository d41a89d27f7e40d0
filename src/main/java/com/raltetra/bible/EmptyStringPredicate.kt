package com.raltetra.bible

/**
 * A predicate that is true only for the empty string. EMPTY_FILTER is one shared, stateless
 * instance.
 */
internal class EmptyStringPredicate : (String) -> Boolean{
    override fun invoke(value: String): Boolean {
        return value == ""
    }

    companion object {

        internal val EMPTY_FILTER: (String) -> Boolean = EmptyStringPredicate()
    }
}
