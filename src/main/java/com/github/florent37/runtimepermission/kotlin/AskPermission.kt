package com.github.florent37.runtimepermission.kotlin

import com.github.florent37.runtimepermission.PermissionResult
import com.github.florent37.runtimepermission.RuntimePermission

/**
 * Asks for the given permissions and runs acceptedblock once they are accepted.
 */
fun androidx.fragment.app.FragmentActivity.askPermission(
    permissions: Array<String>,
    acceptedblock: (PermissionResult) -> Unit
): KotlinRuntimePermission {
    // The permission list and callback are set before wrapping, so the ask() call made by the
    // wrapper already sees them.
    return RuntimePermission.askPermission(this).apply {
        request(permissions.toList())
        onAccepted(AcceptedCallbackAdapter(acceptedblock))
    }.let {
        // Building the wrapper calls ask() in its initializer, so the request starts here and
        // callers need not call ask() again.
        KotlinRuntimePermission(it)
    }
}
