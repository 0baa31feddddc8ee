/*
 * Checks the rules the main screen keeps, driving MainViewActivity through helpers inherited from
 * MainTestBase such as startWith, previewing, openDevicePopup, tickGroup and waitPlaying. Each
 * test starts with a list of saved devices (CAM1, CAM2, NVR). It then acts through views, menu
 * actions, activity results, events or key presses, and reads the activity's fields mPopupWindow,
 * mDatas and mExListView directly. Effects are read from the screen, from stored preferences, or
 * from the commands StubCameras records for each camera.
 */
package com.vs98.tsclient.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.tutk.IOTC.StubCameras;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.bean.EventEnum;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.ObjectPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the main screen rests on: popup ticks, requests, results, permissions, zoom. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest extends MainTestBase {

    @Test
    public void popupTicksCountAndChangeThePreview() throws Exception {
        startWith(CAM1, NVR);
        CheckBox previewButton = (CheckBox) find(R.id.btn_close);
        // With no device chosen, clicking the preview button leaves it unchecked.
        previewButton.performClick(); // nothing to preview yet
        assertFalse(previewButton.isChecked());

        openDevicePopup();
        clickStart();
        // Starting with nothing ticked shows the no_choose toast and keeps the popup open.
        assertEquals(str(R.string.no_choose), toast());
        assertTrue(main.mPopupWindow.isShowing());

        int nvr = group(NVR);
        childRow(nvr, 1).findViewById(R.id.childChecked).performClick();
        idle();
        // One ticked channel sets the group's checked flag. The start label counts ticked
        // channels: 1 here, then 0 after the untick.
        assertTrue(main.mDatas.get(nvr).checked);
        assertEquals(str(R.string.start_preview, "1"), startButton());
        childRow(nvr, 1).findViewById(R.id.childChecked).performClick();
        idle();
        assertFalse(main.mDatas.get(nvr).checked);
        assertEquals(str(R.string.start_preview, "0"), startButton());
        // The NVR has four channels, so the label reads 4 and starting fills windows up to index
        // 3.
        tickGroup(nvr); // all four channels
        assertEquals(str(R.string.start_preview, "4"), startButton());
        clickStart();
        waitPlaying(3);

        // the popup shows what previews; NVR off, Front door on
        openDevicePopup();
        assertEquals(str(R.string.start_preview, "4"), startButton());
        // Ticking a group toggles it: the NVR goes off and CAM1 comes on. Only window 0 plays,
        // window 1 has no port and the pointer reads 1/1.
        tickGroup(group(NVR));
        tickGroup(group(CAM1));
        clickStart();
        waitPlaying(0);
        assertEquals(0, port(window(1)));
        assertEquals("1/1", text(R.id.text_pointer));
    }

    @Test
    public void deletedDevicesStopTheirWindowsAndNewOnesAreListed() throws Exception {
        previewing(CAM1, CAM2);

        ((NavigationView) find(R.id.nav_view)).getMenu().performIdentifierAction(R.id.manage_dev, 0);
        // The manage screen is answered with RESULT_OK and a delDevList holding CAM2. The activity
        // must stop previewing, leaving the button unchecked and window 0 without a port.
        ShadowActivity.IntentForResult manage = shadowOf(main).getNextStartedActivityForResult();
        DevItem garage = new DevItem();
        garage.setDevID(CAM2);
        shadowOf(main).receiveResult(manage.intent, Activity.RESULT_OK,
                new Intent().putExtra("delDevList", new ArrayList<>(Arrays.asList(garage))));
        idle();
        CheckBox previewButton = (CheckBox) find(R.id.btn_close);
        assertFalse(previewButton.isChecked());
        assertEquals(0, port(window(0)));
        // Previewing CAM1 now fills only window 0, showing CAM2's request was removed along with
        // the device.
        preview(CAM1); // Garage's request went with it
        waitPlaying(0);
        assertEquals(0, port(window(1)));

        // a device added elsewhere shows in the open popup
        openDevicePopup();
        assertEquals(2, main.mExListView.getExpandableListAdapter().getGroupCount());
        // Saving the NVR and posting REFRESHPOPDATA on the default EventBus grows the open popup's
        // group count from 2 to 3.
        saveDev(NVR, "admin", "nvr12345");
        EventBus.getDefault().post(EventEnum.REFRESHPOPDATA);
        idle();
        assertEquals(3, main.mExListView.getExpandableListAdapter().getGroupCount());

        // back closes the popup and does not ask to exit
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.mPopupWindow.isShowing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionsAskedThenHintThenFolders() throws Exception {
        // No permissions are granted here, so setup requests the whole PERMISSIONS array.
        controller = Robolectric.buildActivity(MainViewActivity.class).setup();
        main = controller.get();
        assertArrayEquals(MainViewActivity.PERMISSIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Every permission is denied; the pause and resume that follow show the permission_hint
        // dialog.
        int[] denied = new int[MainViewActivity.PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(0, MainViewActivity.PERMISSIONS, denied);
        controller.pause().resume();
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(str(R.string.permission_hint), shadowOf(hint).getMessage().toString());

        // Once everything is granted, the next resume dismisses the hint and the picture media
        // directory exists.
        shadowOf(app()).grantPermissions(MainViewActivity.PERMISSIONS);
        controller.pause().resume();
        assertFalse(hint.isShowing());
        assertTrue(new File(AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE)).isDirectory());
    }

    /** With PTZ on, the window a swipe selects gets the direction pad, and its presses reach its camera. */
    @Test
    public void ptzPadFollowsTheWindowSwipedTo() throws Exception {
        previewing(CAM1, NVR);
        find(R.id.ptz).performClick();
        idle();
        // The swipe moves the selection to the second of four windows, and the pad is read from
        // window(0)'s fourth child.
        swipe(find(R.id.content_main_view), 300, 20);
        assertEquals("2/4", text(R.id.text_pointer));
        View pad = window(0).getChildAt(3);
        assertEquals(View.VISIBLE, pad.getVisibility());
        press(pad.findViewById(R.id.ptzTop), MotionEvent.ACTION_DOWN);
        // Pressing the pad's top must send a command to the NVR, and CAM1 must have received none
        // once it is released.
        waitFor("up to the NVR", () -> !StubCameras.ptzCommands(NVR).isEmpty());
        press(pad.findViewById(R.id.ptzTop), MotionEvent.ACTION_UP);
        assertTrue(StubCameras.ptzCommands(CAM1).isEmpty());
    }

    @Test
    public void zoomNeedsTheSurfaceSizeAndAPickUnzooms() throws Exception {
        startWith(CAM1, CAM2);
        preview(CAM1);
        waitPlaying(0);
        tap(window(0), true); // the renderer's viewport is not the window's yet: reset only
        assertEquals(16, windows().size());

        // With the surface sized, the same tap zooms to a single window.
        surfaceSized(window(0));
        tap(window(0), true);
        assertEquals(1, windows().size());
        swipe(find(R.id.content_main_view), 300, 20); // to the empty window 1
        // A pick made through the add image of the empty window restores all 16 windows, and
        // windows 0 and 1 then play with the main panel shown.
        addImage(window(0)).performClick();
        idle();
        pickChannel(group(CAM2), 0);
        assertEquals(16, windows().size());
        waitPlaying(0, 1);
        assertEquals(View.VISIBLE, find(R.id.main_panel).getVisibility());
    }

    /** Started again while previewing, the screen has preview on, so leaving it keeps the requests. */
    @Test
    public void restartWhilePreviewingKeepsPreviewOn() throws Exception {
        previewing(CAM1);
        // The activity is torn down fully while previewing, and start builds a new one for CAM1.
        controller.pause().stop().destroy();
        start(CAM1);
        waitPlaying(0);
        assertTrue(((CheckBox) find(R.id.btn_close)).isChecked());
        controller.pause();
        // On pause the conf entry requstvideo holds one request, the CAM1 one, kept because
        // preview is on.
        assertEquals(1, ((List<?>) ObjectPrefs.getObject("conf", "requstvideo")).size());
        controller.resume();
    }
}
