package com.vs98.tsclient.media;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Pictures and videos stored the way AVPlayer's takePicture and stopRecord store them. */
final class MediaFiles {
    static final long DAY = 24L * 3600 * 1000;
    static final String DEV = "VS98CAM00000001";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A snapshot taken at that time: a JPEG in the picture folder and its Pcture row. */
    static Pcture picture(long time, boolean withFile) throws Exception {
        String dir = AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE);
        AppHelper.createDir(dir);
        Pcture p = new Pcture();
        p.time = time;
        p.FilePath = dir + DEV + time + ".jpg";
        p.type = android.R.attr.type;
        p.date = (int) (time / 1000 / 24 / 3600);
        if (withFile) {
            jpeg(p.FilePath);
        }
        DatabaseHelper.getDatabase(context()).save(p);
        return p;
    }

    /** A recording started at that time: its video file, its first-frame picture and its row. */
    static VideoModel video(long time, String videoFile) throws Exception {
        for (AppHelper.MediaType t : AppHelper.MediaType.values()) {
            AppHelper.createDir(AppHelper.getMediaPath(t));
        }
        VideoModel v = new VideoModel();
        v.time = time;
        v.VideoPath = videoFile != null ? videoFile
                : AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO) + DEV + "_" + time;
        v.FilePath = AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO_PIC) + DEV + "_" + time + ".jpg";
        v.date = (int) (v.time / 1000 / 24 / 3600);
        v.type = android.R.attr.type;
        if (videoFile == null) {
            new File(v.VideoPath).createNewFile();
        }
        jpeg(v.FilePath);
        DatabaseHelper.getDatabase(context()).save(v);
        return v;
    }

    static void jpeg(String path) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF8800);
        ImageIO.write(image, "jpg", new File(path));
    }

    /** FileProvider keeps its roots per authority; each test has its own folders. */
    static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static <T> List<T> rows(Class<T> type) throws Exception {
        return DatabaseHelper.getDatabase(context()).findAll(type);
    }

    /** The heading of the picture's day: its day number (UTC days) as a date. */
    static String day(Pcture p) {
        return com.vs98.tsclient.e.DateFormatter.formatDate(p.date * DAY, "yyyy-MM-dd");
    }

    /** Noon (UTC) of the day n days from today. */
    static long noon(int daysFromToday) {
        return (System.currentTimeMillis() / DAY + daysFromToday) * DAY + DAY / 2;
    }

    /** The rows a list (the days, or a day's grid) shows, laid out. */
    static List<View> children(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    private MediaFiles() {
    }
}
