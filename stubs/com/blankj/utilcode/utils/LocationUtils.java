// Stands in for com.blankj.utilcode.utils.LocationUtils of the AndroidUtilCode library (not served
// under this package): location provider state from LocationManager and the system location
// settings screen.
package com.blankj.utilcode.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public final class LocationUtils {
    private LocationUtils() {
    }

    private static LocationManager manager() {
        return (LocationManager) Utils.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled() {
        LocationManager lm = manager();
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** True when the network or the GPS provider is on. */
    public static boolean isLocationEnabled() {
        LocationManager lm = manager();
        return lm != null && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /** Opens the system location settings screen. */
    public static void openGpsSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.getContext().startActivity(intent);
    }
}
