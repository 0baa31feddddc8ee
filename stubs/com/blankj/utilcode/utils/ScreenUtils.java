// Stands in for com.blankj.utilcode.utils.ScreenUtils of the AndroidUtilCode library (not served
// under this package): the orientation of the app's current configuration.
package com.blankj.utilcode.utils;

import android.content.res.Configuration;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape() {
        return Utils.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
