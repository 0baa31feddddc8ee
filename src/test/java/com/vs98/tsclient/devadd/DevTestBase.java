/*
 * Provides shared helpers for the device-adding tests: opening activities through Robolectric
 * controllers, draining or advancing the main looper, reaching the app database, and finding rows,
 * views and texts. Each test starts with the app's activity list and StubCameras reset. Every
 * activity opened through open is recorded, so closeScreens can destroy whatever is still alive
 * and then clear the scan image property. Clicks post their work to the main looper, so results
 * are read as the next started intent or the latest toast after idling. Worker-thread results are
 * polled in bounded rounds that also move the main clock.
 */
package com.vs98.tsclient.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lidroid.xutils.DbUtils;
import com.tutk.IOTC.StubCameras;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.database.DatabaseHelper;
import com.zxing.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the device adding tests share: screens, taps, rows, toasts and the stand-in cameras. */
abstract class DevTestBase {
    /**
     * Device IDs shared by the tests; CABLE is the one whose Wi-Fi fields the Wi-Fi tests read
     * through StubCameras.camera.
     */
    static final String CAM1 = "VS98CAM00000001", CAM2 = "VS98CAM00000002", CABLE = "VS98CAM00000005";

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetWorld() {
        // Empties the app-wide activity list, which the share test inspects after destroying a
        // screen, and resets StubCameras so no camera state carries between tests.
        MyApplication.activities.clear();
        StubCameras.reset();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : controllers) {
            // Screens a test already destroyed itself are skipped, so each one goes through
            // destroy once.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // The scan image path is a JVM-wide system property, so it is cleared to keep it from
        // reaching the next test.
        System.clearProperty(CaptureActivity.IMAGE_PROPERTY);
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idling afterwards runs
        // whatever those steps posted before the activity is handed back.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Runs every task due now on the paused main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs the delayed tasks that fall due in that
     * span.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The same database the screens use, so rows saved here are what they read, and what they
     * write can be checked here.
     */
    static DbUtils db() {
        return DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a device row straight to the database, with no screen involved, and returns it for
     * use as an intent extra.
     */
    static DevItem saveDev(String id, String user, String pass, String name) throws Exception {
        DevItem dev = new DevItem();
        dev.setDevID(id);
        dev.setUser(user);
        dev.setPass(pass);
        dev.setDevName(name);
        db().save(dev);
        return dev;
    }

    static String str(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * Drains the looper first so a toast posted by a click is shown; String.valueOf turns a
     * missing toast into the text null rather than throwing.
     */
    static String toast() {
        idle();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The started activity, checked to be of that class. */
    static Intent started(Activity from, Class<?> cls) {
        // Taking the next started intent removes it from the queue, so a later call sees only what
        // started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits (bounded) for a worker thread's message, moving the main clock by step each round. */
    static Intent waitStarted(Activity from, long step) throws InterruptedException {
        // 150 rounds of a 20 ms sleep give a worker about 3 s of real time. Each round also moves
        // the main clock by step, so delayed messages fire. It returns null when nothing started
        // and leaves the assertion to the caller.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            advance(step);
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Row i of a list, laid out as on a phone screen. */
    static View row(RecyclerView list, int i) {
        // A RecyclerView binds its holders only during layout, so the list is measured and laid
        // out at 720 by 1280 before the holder at position i is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The view lies below the screen's title bar, the screen laid out at the display's size. */
    static void assertBelowTitle(TsclientBaseActivity screen, int id) {
        // Compares window y positions: the view's top must sit at or below the title bar's bottom
        // edge.
        int[] bar = new int[2], view = new int[2];
        screen.getTitleView().getLocationInWindow(bar);
        screen.findViewById(id).getLocationInWindow(view);
        assertTrue(view[1] + " under the bar", view[1] >= bar[1] + screen.getTitleView().getHeight());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view showing that text (a button without an id). */
    static View byText(View root, String text) {
        // Depth-first from root: the first TextView, buttons included, whose text equals the given
        // text is returned; null when none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in camera scans the QR image at path and its result goes back to the screen. */
    void scanInto(Activity screen, String path) {
        // The path is set before CaptureActivity is opened, because the scanner runs inside open.
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, path);
        // The screen must already have started CaptureActivity for a result; that request is
        // answered with the scanner's own result code and intent, then the looper is drained so
        // the screen's handling runs.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        CaptureActivity camera = open(CaptureActivity.class, scan.intent);
        shadowOf(screen).receiveResult(scan.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
        idle();
    }

    /** The text of the QR code in a PNG file. */
    static String decodeQr(String path) throws Exception {
        // Copies every pixel of the PNG into an ARGB array and lets ZXing binarize and decode it;
        // the decode throws when no QR code is found.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
