package com.vs98.tsclient.e;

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
}
