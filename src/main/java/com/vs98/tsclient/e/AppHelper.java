package com.vs98.tsclient.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.vs98.manager.UpdateManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.customview.MyApplication;

import java.io.File;

/**
 * App-wide helpers: where pictures and videos are kept, and small file operations.
 */
public class AppHelper {

    /** The kinds of media the app stores, each in its own folder. */
    public enum MediaType {
        VS98_MEDIA_PICTURE("picture"),
        VS98_MEDIA_VIDEO("video"),
        VS98_MEDIA_VIDEO_PIC("videopic");

        private final String folder;

        MediaType(String folder) {
            this.folder = folder;
        }
    }

    /**
     * The folder for that kind of media under the app's external files folder, ending with a
     * separator so that callers append a file name.
     */
    public static String getMediaPath(MediaType type) {
        File base = MyApplication.getAppContext().getExternalFilesDir(null);
        if (base == null) {
            base = MyApplication.getAppContext().getFilesDir();
        }
        return new File(base, type.folder).getAbsolutePath() + File.separator;
    }

    /** Creates the folder with its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes the file; true when it is gone afterwards. */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Splits a device share code, {@code p2p://user:pass@id/name/...}, into user, password, id and
     * the rest after the id (the name comes before its first "/"); null when it is not one.
     */
    public static String[] parseQRCode(String code) {
        if (code == null || !code.startsWith("p2p://")) {
            return null;
        }
        String body = code.substring("p2p://".length());
        int at = body.indexOf('@');
        int colon = body.indexOf(':');
        if (at < 0 || colon < 0 || colon > at) {
            return null;
        }
        String rest = body.substring(at + 1);
        int slash = rest.indexOf('/');
        return new String[]{body.substring(0, colon), body.substring(colon + 1, at),
                slash < 0 ? rest : rest.substring(0, slash), slash < 0 ? "" : rest.substring(slash + 1)};
    }

    /** The share password rule (R.string.pwd_err_info): 6 to 16 letters or digits. */
    public static boolean isValid(String pwd) {
        return pwd != null && pwd.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * Asks the update server for a newer version. UpdateManager runs on the main thread, whose
     * looper its handler needs. A newer version is offered in a dialog with its notes in the
     * phone's language; accepting downloads the package with its progress, and UpdateManager
     * installs it only when it is signed like the app, else its message is shown. The same or an
     * older version shows nothing. cb.done(), when cb is given, runs once the check has ended.
     */
    public static void checkUpdate(final Activity activity, final UpdateManager.UpadteUICallback cb) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> checkUpdate(activity, cb));
            return;
        }
        new UpdateManager(activity, cb, new UpdateDialogs(activity)).checkUpdate();
    }

    /** UpdateManager's callback: the offer, the download's progress and its outcome. */
    private static class UpdateDialogs implements UpdateManager.UpdateCallback {
        private final Activity activity;
        private UpdateManager manager;
        private UpdateManager.UpadteUICallback rule;
        private ProgressDialog progress;

        UpdateDialogs(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void setManager(UpdateManager manager, UpdateManager.UpadteUICallback rule) {
            this.manager = manager;
            this.rule = rule;
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence curVersion) {
            if (!hasUpdate || activity.isFinishing()) {
                done();
                return;
            }
            String lang = activity.getResources().getConfiguration().locale.getLanguage();
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_new_version, curVersion))
                    .setMessage(manager.getmUpdateInfo(lang))
                    .setCancelable(false)
                    .setPositiveButton(R.string.update_download, (dialog, which) -> download())
                    .setNegativeButton(R.string.update_later, (dialog, which) -> done())
                    .show();
        }

        private void download() {
            progress = new ProgressDialog(activity);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setTitle(R.string.update_downloading);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                    (dialog, which) -> manager.cancelDownload());
            progress.show();
            manager.downloadPackage();
        }

        @Override
        public void downloadProgressChanged(int value) {
            progress.setProgress(value);
        }

        @Override
        public void downloadCompleted(Boolean sucess, CharSequence errMsg) {
            progress.dismiss();
            if (sucess) {
                manager.IntsallAPK();
            } else if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_failed)
                        .setMessage(errMsg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            done();
        }

        @Override
        public void downloadCanceled() {
            progress.dismiss();
            done();
        }

        private void done() {
            if (rule != null) {
                rule.done();
            }
        }
    }
}
