// Stand-in for the runtime-permission library's DeniedCallback: called when the permissions are denied.
package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.PermissionResult;

public interface DeniedCallback {
    void onDenied(PermissionResult result);
}
