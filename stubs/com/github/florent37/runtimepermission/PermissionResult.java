// Stand-in for the runtime-permission library's result (PermissionResult): handed to each callback,
// it can ask again.
package com.github.florent37.runtimepermission;

public class PermissionResult {
    private final RuntimePermission request;

    PermissionResult(RuntimePermission request) {
        this.request = request;
    }

    /** Asks for the same permissions again. */
    public void askAgain() {
        request.ask();
    }
}
