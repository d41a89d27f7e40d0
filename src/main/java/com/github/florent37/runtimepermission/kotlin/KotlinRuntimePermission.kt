package com.github.florent37.runtimepermission.kotlin

import com.github.florent37.runtimepermission.RuntimePermission

/**
 * Wrapping a RuntimePermission starts its request, so build one only after its permissions and
 * callbacks are set.
 */
class KotlinRuntimePermission(runtimePermission: RuntimePermission) {

    // ask() is called on the wrapped object as soon as this wrapper is built
    private val runtimePermission = runtimePermission.apply { ask() }

    /**
     * Returns the object passed to the constructor, on which ask() has already run.
     */
    fun runtimePermission(): RuntimePermission = runtimePermission
}
