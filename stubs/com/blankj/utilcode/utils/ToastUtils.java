// Stands in for com.blankj.utilcode.utils.ToastUtils of the AndroidUtilCode library (not served
// under this package): short and long toasts of a text or of a string resource with format
// arguments; the ...Safe forms post to the main thread, the others show at once.
package com.blankj.utilcode.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static boolean isReuse = false;
    private static Toast toast;

    private ToastUtils() {
    }

    /** isReuse true: one Toast whose text is replaced; false: a new Toast each time. */
    public static void init(boolean isReuse) {
        ToastUtils.isReuse = isReuse;
    }

    public static void showShortToastSafe(final CharSequence text) {
        mainHandler().post(() -> showToast(text, Toast.LENGTH_SHORT));
    }

    public static void showShortToastSafe(final int resId, final Object... args) {
        mainHandler().post(() -> showToast(text(resId, args), Toast.LENGTH_SHORT));
    }

    public static void showLongToastSafe(final CharSequence text) {
        mainHandler().post(() -> showToast(text, Toast.LENGTH_LONG));
    }

    public static void showLongToastSafe(final int resId, final Object... args) {
        mainHandler().post(() -> showToast(text(resId, args), Toast.LENGTH_LONG));
    }

    public static void showShortToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(int resId, Object... args) {
        showToast(text(resId, args), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(CharSequence text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(int resId, Object... args) {
        showToast(text(resId, args), Toast.LENGTH_LONG);
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static CharSequence text(int resId, Object... args) {
        Context context = Utils.getContext();
        return args == null || args.length == 0 ? context.getText(resId) : context.getString(resId, args);
    }

    private static void showToast(CharSequence text, int duration) {
        if (isReuse && toast != null) {
            toast.setText(text);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(Utils.getContext(), text, duration);
        }
        toast.show();
    }
}
