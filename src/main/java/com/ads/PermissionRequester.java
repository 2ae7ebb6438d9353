package com.ads;

import android.app.Activity;
import android.os.Build;

public final class PermissionRequester {

    /**
     * From API 23 the system asks the user. Below it permissions are granted at install, so the
     * activity gets the current grant state of each permission at once.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            // Each result sits at the same index as its permission, as the callback expects.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = PermissionHelper.checkSelfPermission(activity, permissions[i]);
            }
            // Here the callback runs at once, before this method returns; from API 23 it arrives
            // later.
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private PermissionRequester() {
    }
}
