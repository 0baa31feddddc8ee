package com.vs98.tsclient.e;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Hides and shows the status bar of a playback screen turned to landscape.
 */
public class FullScreenUtils {

    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void clearFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
