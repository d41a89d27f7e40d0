// Stand-in for the runtime-permission library's request (RuntimePermission): asks the system, through
// a headless fragment, for the permissions not granted yet, and reports them accepted, denied (the
// system will ask again) or forever denied.
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.florent37.runtimepermission.callbacks.AcceptedCallback;
import com.github.florent37.runtimepermission.callbacks.DeniedCallback;
import com.github.florent37.runtimepermission.callbacks.ForeverDeniedCallback;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermission {
    private static final String TAG = "runtime_permission";
    private static final int REQUEST_CODE = 23;

    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();
    private final List<AcceptedCallback> acceptedCallbacks = new ArrayList<>();
    private final List<DeniedCallback> deniedCallbacks = new ArrayList<>();
    private final List<ForeverDeniedCallback> foreverDeniedCallbacks = new ArrayList<>();

    private RuntimePermission(FragmentActivity activity) {
        this.activity = activity;
    }

    public static RuntimePermission askPermission(FragmentActivity activity) {
        return new RuntimePermission(activity);
    }

    /** Adds permissions to ask for. */
    public RuntimePermission request(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    public RuntimePermission onAccepted(AcceptedCallback callback) {
        acceptedCallbacks.add(callback);
        return this;
    }

    public RuntimePermission onDenied(DeniedCallback callback) {
        deniedCallbacks.add(callback);
        return this;
    }

    public RuntimePermission onForeverDenied(ForeverDeniedCallback callback) {
        foreverDeniedCallbacks.add(callback);
        return this;
    }

    /** Asks: accepted at once when everything is granted, else when the system answers. */
    public void ask() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            PermissionResult result = new PermissionResult(this);
            for (AcceptedCallback callback : acceptedCallbacks) callback.onAccepted(result);
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        fragment.request = this;
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** An interrupted request (no permissions in the answer) reports nothing. */
    private void onResult(String[] asked, int[] grants) {
        if (asked.length == 0) return;
        boolean denied = false, foreverDenied = false;
        for (int i = 0; i < asked.length; i++) {
            if (grants[i] == PackageManager.PERMISSION_GRANTED) continue;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, asked[i])) denied = true;
            else foreverDenied = true;
        }
        PermissionResult result = new PermissionResult(this);
        if (denied) {
            for (DeniedCallback callback : deniedCallbacks) callback.onDenied(result);
        } else if (foreverDenied) {
            for (ForeverDeniedCallback callback : foreverDeniedCallbacks) callback.onForeverDenied(result);
        } else {
            for (AcceptedCallback callback : acceptedCallbacks) callback.onAccepted(result);
        }
    }

    /** Carries the request to the system and its answer back. */
    public static class RequestFragment extends Fragment {
        RuntimePermission request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (request != null && requestCode == REQUEST_CODE) request.onResult(permissions, grantResults);
        }
    }
}
