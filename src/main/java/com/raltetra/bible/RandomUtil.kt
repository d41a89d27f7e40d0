/*
 * Returns a uniformly chosen element of a set, or null when it is empty.
 */
package com.raltetra.bible

import java.util.Random

fun <E> pickRandom(set: Set<E>): E? {
    return randomElement(set)
}

private fun <E> randomElement(set: Set<E>): E? {
    if (set.isEmpty()) return null
    val list = set.toList()
    return list[Random().nextInt(set.size)]
}
