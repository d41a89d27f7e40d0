// Stand-in for the runtime-permission library's AcceptedCallback: called when the permissions are accepted.
package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.PermissionResult;

public interface AcceptedCallback {
    void onAccepted(PermissionResult result);
}
