/*
 * Chooses the runtime permissions by Android version, then checks them or requests them from an
 * activity. Both public methods walk the same list from getPermissions, so a permission added
 * there is both checked and requested.
 */
package com.lordatia.blemodel;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions that scanning for and connecting to the ESC need.
 */
public class PermissionManager {

    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * From API 31 (S), scanning and connecting need the two Bluetooth permissions plus fine
     * location; before that, only the two location permissions are used.
     */
    private static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public static boolean hasAllOpenPermission(Activity activity) {
        for (String permission : getPermissions()) {
            // Returns on the first permission not granted, so a single missing one is enough for
            // false.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for the permissions that are still missing.
     */
    public static void requestPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is granted, no request is made, so no permission result arrives for
        // request code 1.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }
}
