package com.vs98.tsclient.widget;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.StubCameras;
import com.vs98.PlaySDK.ShadowAVPlaySDK;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.customview.GLSurfaceViewItemRel;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/** The main screen against the stand-in cameras: start, popup, windows, taps and waits. */
abstract class MainTestBase {
    static final String CAM1 = "VS98CAM00000001", CAM2 = "VS98CAM00000002",
            NVR = "VS98NVR00000003", OFFLINE = "VS98CAM00000004";

    ActivityController<MainViewActivity> controller;
    MainViewActivity main;

    @Before
    public void resetWorld() {
        MyApplication.activities.clear();
        StubCameras.reset();
    }

    @After
    public void closeScreen() {
        if (main == null || main.isDestroyed()) {
            return;
        }
        // As the user would before leaving: preview off stops the windows' streams.
        CheckBox preview = main.findViewById(R.id.btn_close);
        if (preview.isChecked()) {
            preview.performClick();
        }
        controller.pause().stop().destroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveDev(String id, String user, String pass) throws Exception {
        DevItem dev = new DevItem();
        dev.setDevID(id);
        dev.setUser(user);
        dev.setPass(pass);
        dev.setDevName("");
        DatabaseHelper.getDatabase(app()).save(dev);
    }

    /** Saves those cameras as devices, with their own user and password, and starts with them online. */
    MainViewActivity startWith(String... ids) throws Exception {
        for (String id : ids) {
            saveDev(id, StubCameras.camera(id).user, StubCameras.camera(id).password);
        }
        return start(ids);
    }

    /** Then previews them and waits until the first windows, one a camera, play. */
    void previewing(String... ids) throws Exception {
        startWith(ids);
        preview(ids);
        for (int i = 0; i < ids.length; i++) {
            waitPlaying(i);
        }
    }

    /** The launcher started as Android does, with its permissions granted; waits for the cameras. */
    MainViewActivity start(String... onlineIds) {
        shadowOf(app()).grantPermissions(MainViewActivity.PERMISSIONS);
        controller = Robolectric.buildActivity(MainViewActivity.class).setup();
        main = controller.get();
        advance(1100); // the splash
        for (final String id : onlineIds) {
            waitFor("online " + id, () -> NetDevManager.getInstance().getNode(id) != null
                    && NetDevManager.getInstance().getNode(id).isReady());
        }
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (bounded) for the cameras' and the player's threads, running the main looper. */
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out: " + what);
    }

    static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    static String toast() {
        idle();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    View find(int id) {
        return main.findViewById(id);
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** All 16 windows in order, wherever they sit (rows of the grid, or the container when zoomed). */
    List<GLSurfaceViewItemRel> windows() {
        List<GLSurfaceViewItemRel> list = new ArrayList<>();
        ViewGroup container = main.findViewById(R.id.content_main_view);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof GLSurfaceViewItemRel) {
                list.add((GLSurfaceViewItemRel) child);
            } else if (child instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) child).getChildCount(); j++) {
                    list.add((GLSurfaceViewItemRel) ((LinearLayout) child).getChildAt(j));
                }
            }
        }
        return list;
    }

    GLSurfaceViewItemRel window(int i) {
        return windows().get(i);
    }

    static long port(GLSurfaceViewItemRel w) {
        return w.glView.renderer.playPort;
    }

    static View addImage(GLSurfaceViewItemRel w) {
        return w.getChildAt(1);
    }

    static String status(GLSurfaceViewItemRel w) {
        return ((TextView) w.findViewById(R.id.horse_info)).getText().toString();
    }

    /** Waits until each of those windows plays: a decoder port with frames decoded. */
    void waitPlaying(int... windows) {
        for (final int i : windows) {
            waitFor("window " + i + " plays", () -> port(window(i)) != 0
                    && ShadowAVPlaySDK.decodedFrames(port(window(i))) > 2);
        }
    }

    /** The device popup from the title's right icon. */
    void openDevicePopup() {
        find(R.id.tsclient_right_img).performClick();
        idle();
        assertTrue(main.mPopupWindow.isShowing());
    }

    /** Ticks the box of device group g in the popup's list (check mode). */
    void tickGroup(int g) {
        ExpandableListView list = main.mExListView;
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g))
                - list.getFirstVisiblePosition());
        row.findViewById(R.id.group_checked).performClick();
        idle();
    }

    /** The row of channel c of device g, its group expanded and the list laid out. */
    View childRow(int g, int c) {
        ExpandableListView list = main.mExListView;
        list.expandGroup(g);
        layout(list);
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
                - list.getFirstVisiblePosition());
    }

    /** Taps channel c of device g in the popup's list (tap mode). */
    void pickChannel(int g, int c) {
        ExpandableListView list = main.mExListView;
        View row = childRow(g, c);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
        idle();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    /** The group index of a device in the popup's list. */
    int group(String id) {
        for (int g = 0; g < main.mDatas.size(); g++) {
            if (main.mDatas.get(g).nodeID.equals(id)) {
                return g;
            }
        }
        throw new AssertionError("not listed: " + id);
    }

    /** Ticks those devices in the popup and starts preview. */
    void preview(String... ids) {
        openDevicePopup();
        for (String id : ids) {
            tickGroup(group(id));
        }
        clickStart();
    }

    String startButton() {
        return ((TextView) main.mPopupWindow.getContentView().findViewById(R.id.add_dev_btn)).getText().toString();
    }

    void clickStart() {
        main.mPopupWindow.getContentView().findViewById(R.id.add_dev_btn).performClick();
        idle();
    }

    // ---- touches ----

    static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    static void tap(View v, boolean twice) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 10, 10));
        v.dispatchTouchEvent(event(t, t + 30, MotionEvent.ACTION_UP, 10, 10));
        if (twice) {
            v.dispatchTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 10));
            v.dispatchTouchEvent(event(t + 100, t + 130, MotionEvent.ACTION_UP, 10, 10));
        }
        advance(400);
    }

    /** A quick horizontal swipe over the view, from x0 to x1. */
    static void swipe(View v, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x0, 20));
        v.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 20));
        v.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, x1, 20));
        idle();
    }

    static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, action, 5, 5));
    }

    /** What the GL surface tells the renderer when it gets the window's size. */
    static void surfaceSized(GLSurfaceViewItemRel w) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> null);
        w.glView.renderer.onSurfaceChanged(gl, w.glView.getWidth(), w.glView.getHeight());
    }
}
