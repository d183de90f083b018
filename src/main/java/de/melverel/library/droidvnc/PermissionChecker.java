/*
 * Lists which permissions needed by the VNC server are not granted: six fixed ones, plus the Knox
 * ones when the device supports Knox. An empty result is returned as null, so callers test for
 * null rather than for an empty array.
 */
package de.melverel.library.droidvnc;

import android.content.Context;
import android.content.pm.PackageManager;

import de.melverel.library.knox.KnoxImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

class PermissionChecker {

    /**
     * A HashSet, so the order of names in the result is not fixed.
     */
    private static final HashSet<String> permissionList = new HashSet<>(6);

    static {
        permissionList.add("android.permission.ACCESS_SURFACE_FLINGER");
        permissionList.add("android.permission.READ_FRAME_BUFFER");
        permissionList.add("android.permission.INJECT_EVENTS");
        permissionList.add("android.permission.INTERNET");

        permissionList.add("android.permission.WRITE_SETTINGS");
        permissionList.add("android.permission.WRITE_SECURE_SETTINGS");
    }

    /**
     * Check required permissions synchronously in the current thread.
     *
     * @param context App context
     * @return Missing permissions, or null if all were granted
     */
    public static String[] checkPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissionList) {
            if (!checkPermission(context, permission)) {
                missingPermissions.add(permission);
                Timber.e(String.format("Did not get required permission -> %s", permission));
            }
        }

        // Knox permissions are checked only where KnoxImpl reports support; on other devices they
        // never appear in the result.
        if (KnoxImpl.isKnoxSupported(context)) {
            for (String permission : KnoxImpl.Permissions.ALL) {
                if (!checkPermission(context, permission)) {
                    missingPermissions.add(permission);
                    Timber.e(String.format("Did not get KNOX permission -> %s", permission));
                }
            }
        }

        if (missingPermissions.isEmpty()) {
            Timber.d("Got all required permissions!");
            return null;

        } else {
            return missingPermissions.toArray(new String[0]);
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        // During an incoming Binder call this checks the calling process; otherwise it checks this
        // app's own permissions.
        boolean result = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        Timber.v("permission -> %s -> %s", permission, result);
        return result;
    }
}
