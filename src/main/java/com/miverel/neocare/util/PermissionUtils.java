package com.miverel.neocare.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Below API 23, permissions are granted at install, so these helpers report them as granted and
 * skip the runtime calls.
 */
public class PermissionUtils {

    /**
     * Check if version is Marshmallow
     *
     * @return true if marshmallow
     */
    public static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //--------------------------------------------------------------------------------//
    // Check for permission helper
    //--------------------------------------------------------------------------------//

    /**
     * Check for permissions for activity
     *
     * @return true if has permission
     */
    public static boolean hasPermission(Activity context, String permission) {
        // The short-circuit keeps checkSelfPermission, an API 23 call, from running on older
        // devices.
        return !useRunTimePermissions() || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check for permissions for activity
     *
     * @return true if has all of permissions, else false
     */
    public static boolean hasPermissions(Activity context, String... permissions) {
        // An empty permission list returns true.
        if (useRunTimePermissions()) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    //--------------------------------------------------------------------------------//
    // Request permission helper
    //--------------------------------------------------------------------------------//

    /**
     * Request permissions for activity
     */
    public static void requestPermissions(Activity context, String[] permissions, int requestCode) {
        // Below API 23 no request is made, so no result callback arrives; callers must rely on
        // hasPermissions instead.
        if (useRunTimePermissions()) {
            context.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Request permissions for fragment
     */
    public static void requestPermissions(Fragment context, String[] permissions, int requestCode) {
        // Same rule as the Activity overload: nothing is requested below API 23.
        if (useRunTimePermissions()) {
            context.requestPermissions(permissions, requestCode);
        }
    }

    //--------------------------------------------------------------------------------//
    // Should show rational helper
    //--------------------------------------------------------------------------------//

    /**
     * Show rational for one permission
     *
     * @return true if should show rational
     */
    public static boolean shouldShowRational(Activity context, String permission) {
        if (useRunTimePermissions()) {
            // Below API 23 this branch is skipped and false is returned, since there is no
            // rationale to show.
            return context.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * Overlay drawing is a settings toggle rather than a dialog permission, so checkSelfPermission
     * cannot test it.
     */
    public static boolean isPermissionOverlayGranted( Activity context) {
        // Settings.canDrawOverlays exists only from API 23, hence the short-circuit.
        return !useRunTimePermissions() || Settings.canDrawOverlays(context);
    }

}
