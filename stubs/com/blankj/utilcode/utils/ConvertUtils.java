// Stands in for com.blankj.utilcode.utils.ConvertUtils of the AndroidUtilCode library (not served
// under this package): dp to pixels with the display density of the app context.
package com.blankj.utilcode.utils;

public final class ConvertUtils {
    private ConvertUtils() {
    }

    public static int dp2px(float dpValue) {
        float density = Utils.getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
