// Stand-in for the runtime-permission library's ForeverDeniedCallback: called when the permissions are forever denied.
package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.PermissionResult;

public interface ForeverDeniedCallback {
    void onForeverDenied(PermissionResult result);
}
