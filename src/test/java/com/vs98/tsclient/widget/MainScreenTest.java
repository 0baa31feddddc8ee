/*
 * Checks the main screen's camera work through MainTestBase helpers. It covers preview across
 * several devices, picking one channel into a window, layouts and paging, capture, recording,
 * sound, talk, PTZ, stream choice, exit and restore, and lost connections. Results are read from
 * the views (window ports, add images, the page pointer, toasts), from the rows DatabaseHelper
 * stores, and from counters kept by StubCameras and ShadowAVPlaySDK. The local helpers read the
 * grid: selected finds the highlighted window, visibleRows counts shown rows, windowCount switches
 * the layout through its popup, and hold presses a PTZ button until its command repeats and then
 * stops.
 */
package com.vs98.tsclient.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.StubCameras;
import com.vs98.PlaySDK.ShadowAVPlaySDK;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.customview.GLSurfaceViewItemRel;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.server.LocalBroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** The main screen's work against the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainTestBase {

    private List<Pcture> pictures() throws Exception {
        // Reads every stored Pcture row; the capture test compares the count before and after.
        return DatabaseHelper.getDatabase(app()).findAll(Pcture.class);
    }

    /** Index of the highlighted window among the windows shown. */
    private int selected() {
        List<GLSurfaceViewItemRel> all = windows();
        for (int i = 0; i < all.size(); i++) {
            // The highlighted window is the first whose background is not a plain ColorDrawable;
            // -1 means no window is highlighted.
            if (!(all.get(i).getBackground() instanceof ColorDrawable)) {
                return i;
            }
        }
        return -1;
    }

    private int visibleRows() {
        ViewGroup container = main.findViewById(R.id.content_main_view);
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each visible child of the container counts as one row: the four-window layout shows
            // 2 and the nine-window layout shows 3, as the tests assert.
            n += container.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    private void windowCount(int id) {
        // The layout button opens a popup, and id names the option clicked in it, e.g.
        // home_nine_windows.
        find(R.id.btn_type_change).performClick();
        idle();
        PopupWindow counts = shadowOf(app()).getLatestPopupWindow();
        assertTrue(counts.isShowing());
        counts.getContentView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void previewOfSeveralCamerasStopsAndRestarts() throws Exception {
        startWith(CAM1, CAM2);
        openDevicePopup();
        tickGroup(group(CAM1));
        tickGroup(group(CAM2));
        assertEquals(str(R.string.start_preview, "2"), startButton());
        clickStart();
        assertFalse(main.mPopupWindow.isShowing());
        waitPlaying(0, 1);
        assertEquals("", status(window(0)));
        // With two ticked groups, CAM1 and CAM2 carry two streams between them.
        assertEquals(2, StubCameras.streams(CAM1) + StubCameras.streams(CAM2));
        assertEquals("1/1", text(R.id.text_pointer));

        CheckBox previewButton = (CheckBox) find(R.id.btn_close);
        assertTrue(previewButton.isChecked());
        // Unchecking stops the preview: window 0 loses its port and window 1 shows its add image.
        // The cameras' stream counts fall to 0 later, hence the wait.
        previewButton.performClick();
        assertFalse(previewButton.isChecked());
        assertEquals(0, port(window(0)));
        assertEquals(View.VISIBLE, addImage(window(1)).getVisibility());
        waitFor("streams stop", () -> StubCameras.streams(CAM1) + StubCameras.streams(CAM2) == 0);
        // Checking again restarts both windows from the requests that were kept.
        previewButton.performClick();
        idle();
        assertTrue(previewButton.isChecked());
        waitPlaying(0, 1);
    }

    @Test
    public void openOneCameraInAnEmptyWindow() throws Exception {
        startWith(CAM1, NVR);
        addImage(window(2)).performClick();
        idle();
        assertTrue(main.mPopupWindow.isShowing());
        // Opened from a window's add image, the popup is in pick mode: it has no add-device button
        // and no tick boxes, so a single channel is chosen.
        assertEquals(View.GONE, main.mPopupWindow.getContentView().findViewById(R.id.add_dev_btn).getVisibility());
        assertEquals(View.GONE, childRow(group(NVR), 2).findViewById(R.id.childChecked).getVisibility());
        pickChannel(group(NVR), 2);
        assertFalse(main.mPopupWindow.isShowing());
        waitPlaying(2);
        assertEquals(View.GONE, addImage(window(2)).getVisibility());
        assertEquals(0, port(window(0)));
        // The picked window becomes the selected one (index 2) while window 0 stays empty.
        assertEquals(2, selected());

        addImage(window(3)).performClick();
        idle();
        // The NVR's third channel is already shown in window 2, so picking it for window 3 is
        // refused with the add_the_device toast and window 3 gets no port.
        pickChannel(group(NVR), 2);
        assertEquals(str(R.string.add_the_device), toast());
        assertEquals(0, port(window(3)));
    }

    @Test
    public void layoutPagingZoomAndFling() throws Exception {
        // Six channels in the four-window layout make two pages, so the pointer reads 1/2.
        previewing(CAM1, CAM2, NVR); // 6 channels
        waitPlaying(3);
        assertEquals("1/2", text(R.id.text_pointer));
        tap(window(1), false);
        assertEquals(1, selected());

        // Nine windows hold all six channels on one page (three rows, 1/1), and the selection
        // stays at index 1. Going back to four windows brings back two pages.
        windowCount(R.id.home_nine_windows);
        assertEquals(3, visibleRows());
        assertEquals("1/1", text(R.id.text_pointer));
        assertEquals(1, selected());
        waitPlaying(5);

        windowCount(R.id.home_four_windows);
        assertEquals(2, visibleRows());
        assertEquals("1/2", text(R.id.text_pointer));
        assertEquals(1, selected());
        waitPlaying(3);

        View container = find(R.id.content_main_view);
        // Page 2 plays in windows 0 and 1 while window 2 stays empty; a further swipe stays at
        // 2/2.
        swipe(container, 300, 20);
        assertEquals("2/2", text(R.id.text_pointer));
        waitPlaying(1);
        assertEquals(0, port(window(2)));
        swipe(container, 300, 20); // no page 3
        assertEquals("2/2", text(R.id.text_pointer));

        surfaceSized(window(0));
        // Zoomed, the pointer counts the page's four windows (1/4, then 2/4 after a fling).
        // Unzooming returns to 16 windows on page 2/2 with the selection at index 1.
        tap(window(0), true);
        assertEquals(1, windows().size());
        assertEquals("1/4", text(R.id.text_pointer));
        swipe(container, 300, 20); // a fling to the next window
        assertEquals("2/4", text(R.id.text_pointer));
        assertEquals(1, windows().size());
        surfaceSized(window(0));
        tap(window(0), true);
        assertEquals(16, windows().size());
        assertEquals("2/2", text(R.id.text_pointer));
        assertEquals(1, selected());
    }

    @Test
    public void captureStoresPictureAndRow() throws Exception {
        previewing(CAM1);
        // Capture on window 0 stores one Pcture whose path contains CAM1 and whose file is not
        // empty.
        find(R.id.Capture).performClick();
        assertEquals(str(R.string.has_pic), toast());
        List<Pcture> pics = pictures();
        assertEquals(1, pics.size());
        assertTrue(pics.get(0).FilePath.contains(CAM1));
        assertTrue(new File(pics.get(0).FilePath).length() > 0);

        tap(window(3), false); // an empty window: nothing to capture
        find(R.id.Capture).performClick();
        idle();
        // Capturing from the empty window leaves the count at one.
        assertEquals(1, pictures().size());
    }

    @Test
    public void recordStartThenStopStoresVideo() throws Exception {
        previewing(CAM1);
        CheckBox record = (CheckBox) find(R.id.lu_video);
        record.performClick();
        assertTrue(record.isChecked());
        assertEquals(str(R.string.start_video), toast());
        final long port = port(window(0));
        // The frame count is read before waiting; more than ten new decoded frames show the
        // recording had data to write.
        final int frames = ShadowAVPlaySDK.decodedFrames(port);
        waitFor("frames recorded", () -> ShadowAVPlaySDK.decodedFrames(port) > frames + 10);
        record.performClick();
        assertFalse(record.isChecked());
        assertEquals(str(R.string.stop_video), toast());
        // Stopping stores one VideoModel, and both its VideoPath and FilePath files are not empty.
        List<VideoModel> videos = DatabaseHelper.getDatabase(app()).findAll(VideoModel.class);
        assertEquals(1, videos.size());
        assertTrue(new File(videos.get(0).VideoPath).length() > 0);
        assertTrue(new File(videos.get(0).FilePath).length() > 0);
    }

    @Test
    public void soundFollowsTheSelectedWindow() throws Exception {
        previewing(CAM1, CAM2);
        CheckBox sound = (CheckBox) find(R.id.play_sound);
        sound.performClick();
        // Checking the sound box sets the selected window's decoder volume to 100, and unchecking
        // sets it to 0.
        assertEquals(100, ShadowAVPlaySDK.volume(port(window(0))));
        sound.performClick();
        assertEquals(0, ShadowAVPlaySDK.volume(port(window(0))));

        sound.performClick();
        tap(window(1), false); // sound moves with the selection; Garage has no audio to set
        assertEquals(0, ShadowAVPlaySDK.volume(port(window(0))));
        sound.performClick();
        assertEquals(100, ShadowAVPlaySDK.volume(port(window(1)))); // the decoder's own, untouched
    }

    @Test
    public void talkReachesTheCameraAndStops() throws Exception {
        previewing(CAM1, CAM2);
        CheckBox talk = (CheckBox) find(R.id.btn_talk);
        talk.performClick();
        assertTrue(talk.isChecked());
        // Talk audio must reach CAM1; after unchecking, microphone capture stops later, hence the
        // wait.
        waitFor("talk audio", () -> StubCameras.talkBytes(CAM1) > 0);
        talk.performClick();
        assertFalse(talk.isChecked());
        waitFor("microphone off", () -> !ShadowAVPlaySDK.capturing());

        tap(window(1), false);
        talk.performClick();
        // On CAM2's window talk is refused with no_SuppChat and the box stays unchecked.
        assertEquals(str(R.string.no_SuppChat), toast());
        assertFalse(talk.isChecked());
    }

    @Test
    public void ptzPanelSendsCommands() throws Exception {
        previewing(CAM1, CAM2);
        tap(window(1), false);
        find(R.id.ptz).performClick();
        // On CAM2's window PTZ is refused with no_zc_yuntai and the panel stays hidden.
        assertEquals(str(R.string.no_zc_yuntai), toast());
        assertEquals(View.GONE, find(R.id.pztPanel).getVisibility());

        tap(window(0), false);
        find(R.id.ptz).performClick();
        idle();
        // On CAM1's window the PTZ panel shows, the main panel hides and the grid zooms to one
        // window.
        assertEquals(View.VISIBLE, find(R.id.pztPanel).getVisibility());
        assertEquals(View.GONE, find(R.id.main_panel).getVisibility());
        assertEquals(1, windows().size());
        View panel = find(R.id.pztPanel);
        panel.findViewById(1).performClick(); // call preset 1
        panel.findViewById(2).performLongClick(); // set preset 2
        assertEquals(str(R.string.set_ok), toast());
        // The zoom button is held for control 23 twice: once released with ACTION_UP and once with
        // ACTION_CANCEL, and each must end with a stop.
        hold(panel.findViewById(R.id.zoom_add), 23, MotionEvent.ACTION_UP);
        // a gesture taken over by a parent ends the hold as well
        hold(panel.findViewById(R.id.zoom_add), 23, MotionEvent.ACTION_CANCEL);
        View pad = window(0).getChildAt(3);
        assertEquals(View.VISIBLE, pad.getVisibility());
        hold(pad.findViewById(R.id.ptzTop), 1, MotionEvent.ACTION_UP);
        // Commands are int arrays whose index 1 is the control code; the first two are checked
        // whole, and CAM2 must have received none.
        List<int[]> got = StubCameras.ptzCommands(CAM1);
        assertArrayEquals(new int[]{0, 12, 0, 1}, got.get(0));
        assertArrayEquals(new int[]{0, 10, 0, 2}, got.get(1));
        assertTrue(StubCameras.ptzCommands(CAM2).isEmpty());
    }

    private static int lastControl() {
        List<int[]> got = StubCameras.ptzCommands(CAM1);
        // Gives the control code of CAM1's latest command, or -1 when it has received none.
        return got.isEmpty() ? -1 : got.get(got.size() - 1)[1];
    }

    private static int count(int control) {
        int n = 0;
        for (int[] c : StubCameras.ptzCommands(CAM1)) {
            // Counts CAM1 commands whose control code, at index 1, equals control.
            n += c[1] == control ? 1 : 0;
        }
        return n;
    }

    /** Holds the button while the command is sent and repeated, then lets go: the stop comes last. */
    private static void hold(View button, final int control, int release) {
        // The count is taken before the press, so the wait needs two new commands with this code.
        // From 0 it needs 2, which proves the command repeats while held; after release, the
        // latest code must be 0.
        final int before = count(control);
        press(button, MotionEvent.ACTION_DOWN);
        waitFor("control " + control, () -> count(control) >= before + 2);
        press(button, release);
        waitFor("stop", () -> lastControl() == 0);
    }

    @Test
    public void codePopupReopensOnTheOtherStream() throws Exception {
        previewing(CAM1);
        // The preview starts at 640x360. Choosing the key entry reopens the window at 1280x720,
        // and the wait also covers the moment the window has no port.
        assertArrayEquals(new int[]{640, 360}, ShadowAVPlaySDK.videoSize(port(window(0))));
        find(R.id.code).performClick();
        PopupWindow codes = shadowOf(app()).getLatestPopupWindow();
        codes.getContentView().findViewById(R.id.key).performClick();
        assertFalse(codes.isShowing());
        waitFor("main stream", () -> port(window(0)) != 0
                && Arrays.equals(new int[]{1280, 720}, ShadowAVPlaySDK.videoSize(port(window(0)))));
    }

    @Test
    public void backWithConfirmSavesAndNextStartRestores() throws Exception {
        previewing(CAM1, CAM2);
        windowCount(R.id.home_nine_windows);
        tap(window(1), false);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        SecurityManager none = System.getSecurityManager();
        // Confirming calls System.exit; this temporary SecurityManager turns it into a
        // SecurityException reading exit 0 so the test JVM keeps running. Its empty
        // checkPermission lets every other check pass while it is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            confirm.findViewById(R.id.dialog_confirm).performClick();
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager, null when there was none, is put back whether or not exit was
            // reached.
            System.setSecurityManager(none);
        }
        // Before exiting, previews stop: window 0 has no port and both cameras' streams reach 0.
        assertEquals(0, port(window(0)));
        waitFor("streams stop", () -> StubCameras.streams(CAM1) + StubCameras.streams(CAM2) == 0);
        controller.destroy();

        // The next start restores the nine-window layout (three rows), the selection at index 1
        // and the two playing windows.
        start(CAM1, CAM2);
        assertEquals(3, visibleRows());
        assertEquals(1, selected());
        waitPlaying(0, 1);
        assertEquals(0, port(window(2)));
    }

    @Test
    public void connectionChangesReopenWindowsAndShowInTheList() throws Exception {
        saveDev(OFFLINE, "admin", "admin123");
        saveDev(CAM2, "admin", "wrong");
        startWith(CAM1, NVR);
        // The test waits until NetDevManager holds the expected error code for each failing node.
        waitFor("errors known", () -> NetDevManager.getInstance().getNode(OFFLINE).getLastErrCode() == -5
                && NetDevManager.getInstance().getNode(CAM2).getLastErrCode() == -4);
        openDevicePopup();
        // A failing device's group row shows its id, two spaces, then the offline or login_err
        // text; a working device shows its id alone.
        assertEquals(OFFLINE + "  " + str(R.string.offline), groupText(group(OFFLINE)));
        assertEquals(CAM2 + "  " + str(R.string.login_err), groupText(group(CAM2)));
        assertEquals(CAM1, groupText(group(CAM1)));
        tickGroup(group(CAM1));
        clickStart();
        waitPlaying(0);
        addImage(window(2)).performClick(); // its request goes to the end of the list
        idle();
        pickChannel(group(NVR), 2);
        waitPlaying(2);

        // the window of a camera that comes back on line reopens what it showed
        final long cam1 = port(window(0));
        // Taking the NVR offline clears window 2's port. Back online it plays again on a single
        // NVR stream, while window 0 keeps the port it had.
        StubCameras.setOnline(NVR, false);
        waitFor("stream lost", () -> port(window(2)) == 0);
        StubCameras.setOnline(NVR, true);
        waitPlaying(2);
        assertEquals(1, StubCameras.streams(NVR));
        assertEquals(cam1, port(window(0)));

        // a network change drops and reconnects every camera; the window reopens again
        final long again = port(window(0));
        // The ACTION_CONNECTIONED broadcast with isWifi true must give window 0 a new, nonzero
        // port that decodes more than two frames.
        LocalBroadcastUtils.sendBroadcast(app(), new Intent("ACTION_CONNECTIONED").putExtra("isWifi", true));
        waitFor("reopened after the network change", () -> port(window(0)) != 0 && port(window(0)) != again
                && ShadowAVPlaySDK.decodedFrames(port(window(0))) > 2);
    }

    private String groupText(int g) {
        // The list is laid out first so the group's row exists as a child; the packed group
        // position is turned into the list's flat position to find it.
        layout(main.mExListView);
        View row = main.mExListView.getChildAt(main.mExListView.getFlatListPosition(
                android.widget.ExpandableListView.getPackedPositionForGroup(g)));
        return ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString();
    }
}
