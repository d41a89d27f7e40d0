// Stand-in for the runtime-permission library's request (RuntimePermission): asks the system, through
// a headless fragment, for the permissions not granted yet, and reports them accepted, denied (the
// system will ask again) or forever denied.
package c.c.a.a;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    private static final String TAG = "runtime_permission";
    private static final int REQUEST_CODE = 23;

    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();
    private final List<c.c.a.a.e.a> acceptedCallbacks = new ArrayList<>();
    private final List<c.c.a.a.e.b_2> deniedCallbacks = new ArrayList<>();
    private final List<c.c.a.a.e.c_2> foreverDeniedCallbacks = new ArrayList<>();

    private d_2(FragmentActivity activity) {
        this.activity = activity;
    }

    public static d_2 a(FragmentActivity activity) {
        return new d_2(activity);
    }

    /** Adds permissions to ask for. */
    public d_2 a(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    public d_2 a(c.c.a.a.e.a callback) {
        acceptedCallbacks.add(callback);
        return this;
    }

    public d_2 a(c.c.a.a.e.b_2 callback) {
        deniedCallbacks.add(callback);
        return this;
    }

    public d_2 a(c.c.a.a.e.c_2 callback) {
        foreverDeniedCallbacks.add(callback);
        return this;
    }

    /** Asks: accepted at once when everything is granted, else when the system answers. */
    public void a() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            c_2 result = new c_2(this);
            for (c.c.a.a.e.a callback : acceptedCallbacks) callback.a(result);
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
        c_2 result = new c_2(this);
        if (denied) {
            for (c.c.a.a.e.b_2 callback : deniedCallbacks) callback.a(result);
        } else if (foreverDenied) {
            for (c.c.a.a.e.c_2 callback : foreverDeniedCallbacks) callback.a(result);
        } else {
            for (c.c.a.a.e.a callback : acceptedCallbacks) callback.a(result);
        }
    }

    /** Carries the request to the system and its answer back. */
    public static class RequestFragment extends Fragment {
        d_2 request;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (request != null && requestCode == REQUEST_CODE) request.onResult(permissions, grantResults);
        }
    }
}
