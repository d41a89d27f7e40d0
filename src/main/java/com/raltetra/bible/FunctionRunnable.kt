/*
 * Wraps a Kotlin lambda as a Runnable whose run() simply invokes it.
 */
package com.raltetra.bible

internal class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() = function()
}
