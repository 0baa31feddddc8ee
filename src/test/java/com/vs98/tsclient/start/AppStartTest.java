/*
 * Drives the app's cold start under Robolectric and checks the main screen it reaches. The
 * launcher class comes from the package manager's launch intent, so the test follows whatever the
 * manifest names. After setup the main looper is idled so the splash gives way to the main view.
 * Two recursive walks then read the view tree: collectTexts gathers shown texts and countWindows
 * counts preview windows. The application's side effects are checked last (the service it starts,
 * the image loader and the notification channel), and a bitmap of the decor view is written under
 * target.
 */
package com.vs98.tsclient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.server.MyNetworkStateService;
import com.vs98.tsclient.widget.MainViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, as Android does it: the Application from the manifest, then the manifest's
 * MAIN/LAUNCHER activity with the permissions it asks for granted. Prints the texts the main
 * screen shows and saves a screenshot as target/start-main.png. The README's start command runs
 * this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // Permissions are granted before the activity is built, so its setup does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(MainViewActivity.PERMISSIONS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName loads the class the launch intent names; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        // Two seconds of looper time cover the one-second delay posted for the splash; with less,
        // start_rel would still be shown and the next assertion would fail.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);  // the one-second splash ends

        assertEquals(View.GONE, main.findViewById(R.id.start_rel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_view).getVisibility());

        List<String> texts = new ArrayList<>();
        // With visibleOnly true, any view that is not VISIBLE prunes its whole subtree, so only
        // texts actually on screen are gathered.
        collectTexts(main.getWindow().getDecorView(), texts, true);
        // The drawer, closed until swiped open, holds the version.
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        List<String> drawerTexts = new ArrayList<>();
        // visibleOnly is false here because the drawer's contents are read while it is closed.
        collectTexts(main.findViewById(R.id.nav_view), drawerTexts, false);
        // The expected entry is the version_code label, two spaces, then the package's
        // versionName; for a label L and versionName 1.0.0 it is "L  1.0.0".
        String version = app.getString(R.string.version_code) + "  "
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(drawerTexts.toString(), drawerTexts.contains(version));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.main_view)));
        ViewGroup windows = main.findViewById(R.id.content_main_view);
        // Four visible GLSurfaceViewItemRel views are expected in the preview container at start.
        assertEquals(4, countWindows(windows));
        // The application's part: the network service and the image loader.
        assertEquals(MyNetworkStateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ImageLoader.getInstance().isInited());
        // the main thread keeps its priority; the service's foreground notification has a channel
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
        // The service is created on its own here; getLastForegroundNotification is null unless its
        // creation called startForeground, and the next line would then throw.
        MyNetworkStateService service = Robolectric.buildService(MyNetworkStateService.class).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));

        System.out.println("Main screen texts: " + texts);
        System.out.println("Drawer texts: " + drawerTexts);
        View root = main.getWindow().getDecorView();
        // Math.max keeps each side at least 1, since createBitmap rejects a zero width or height
        // before layout has sized the view.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target", "start-main.png");
        // mkdirs creates target when it is absent; its false result for an existing directory is
        // ignored on purpose.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks depth first, parent before children, appending to the caller's list without clearing
     * it. Buttons and check boxes extend TextView, so their labels count too, while empty texts
     * are skipped.
     */
    private static void collectTexts(View view, List<String> texts, boolean visibleOnly) {
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts, visibleOnly);
            }
        }
    }

    /** Preview windows are the GLSurfaceViewItemRel views in the container. */
    private static int countWindows(View view) {
        // A hidden view, INVISIBLE or GONE, contributes nothing, and neither do any windows inside
        // it.
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        // A match counts once and its children are not searched, so windows nested inside one are
        // never counted twice.
        if (view instanceof com.vs98.tsclient.customview.GLSurfaceViewItemRel) {
            return 1;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                n += countWindows(group.getChildAt(i));
            }
        }
        return n;
    }
}
