/*
 * Tells whether every given permission is granted, either by asking the context or by reading a
 * request's results; each loop stops at the first one not granted.
 */
package com.vs98.tsclient.e;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions: those already held, and the answers of a permission request.
 */
public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array, in either overload, yields true.
     */
    public static boolean hasPermissions(int... grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
