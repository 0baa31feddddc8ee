// Stands in for com.blankj.utilcode.utils.Utils of the AndroidUtilCode library (not served under
// this package): keeps the application context that the other utilcode stand-ins use.
package com.blankj.utilcode.utils;

import android.content.Context;

public final class Utils {
    private static Context context;

    private Utils() {
    }

    /** Keeps the application context; the app calls this first thing in Application.onCreate. */
    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Utils.init(Context) has not been called");
        }
        return context;
    }
}
