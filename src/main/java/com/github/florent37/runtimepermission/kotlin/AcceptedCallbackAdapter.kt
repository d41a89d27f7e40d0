package com.github.florent37.runtimepermission.kotlin

import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.callbacks.AcceptedCallback

/**
 * Adapts a plain function to the AcceptedCallback interface by forwarding each result to it.
 */
internal class AcceptedCallbackAdapter(private val block: (PermissionResult) -> Unit) : AcceptedCallback {
    /**
     * Every accepted result reported by the library is passed straight to the block.
     */
    override fun onAccepted(result: PermissionResult) =
        block.invoke(result)
}
