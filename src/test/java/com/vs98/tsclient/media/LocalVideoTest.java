/*
 * Drives the local video list screen under Robolectric. Each test first stores recordings with
 * MediaFiles.video (a video file, its picture and a database row) and then calls open(); the
 * assertions expect those recordings to be listed straight away. days() and cells() read the
 * laid-out day rows and each day's grid. The tests check grouping by day with the newest first,
 * that a tap starts playback with the recording's paths and time, and that a long press deletes
 * one recording. They also check the select mode reached through the title bar, its tick boxes and
 * the confirm dialog, and the refusals when there is nothing to select.
 */
package com.vs98.tsclient.media;

import static com.vs98.tsclient.media.MediaFiles.children;
import static com.vs98.tsclient.media.MediaFiles.noon;
import static com.vs98.tsclient.media.MediaFiles.rows;
import static com.vs98.tsclient.media.MediaFiles.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.widget.LocalPlayBackActivity;
import com.vs98.tsclient.widget.LocalVideokActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local videos, grouped by day, long press, select mode and a tap to play. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {
    /**
     * Set by open(); every helper below reads it, so none of them works before open().
     */
    private LocalVideokActivity activity;

    /**
     * setup() runs the create, start and resume steps; idle() then runs what the screen posted to
     * the main looper. A second call replaces the activity with a fresh one.
     */
    private void open() {
        activity = Robolectric.buildActivity(LocalVideokActivity.class).setup().get();
        idle();
    }

    /**
     * Runs every task queued on the paused main looper, so posted deletions, list refreshes and
     * toasts take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call measures and lays out the list again, so the result follows the adapter's current
     * contents. In these tests index 0 is today.
     */
    private List<View> days() {
        return children((RecyclerView) activity.findViewById(R.id.rec_video_recyclerview));
    }

    /**
     * Returns each cell's image view rather than the cell root, because taps and long presses are
     * sent to that image.
     */
    private List<View> cells(int day) {
        List<View> cells = new ArrayList<>();
        // Looks the day up afresh on every call, so a count read after a deletion reflects the
        // rebuilt grid.
        for (View cell : children((RecyclerView) days().get(day).findViewById(R.id.demo_out_recyclerview))) {
            cells.add(cell.findViewById(R.id.demo_inner_img));
        }
        return cells;
    }

    /**
     * Reaches the tick box through the image's parent, which relies on the box and the image
     * sharing one parent.
     */
    private void tick(int day, int cell) {
        ((View) cells(day).get(cell).getParent()).findViewById(R.id.checkbox_choose).performClick();
    }

    /**
     * True only when both the video and its picture are deleted; one remaining file makes it
     * false.
     */
    private static boolean gone(VideoModel v) {
        return !new File(v.VideoPath).exists() && !new File(v.FilePath).exists();
    }

    @Test
    public void videosByDayLongPressDeletesVideoAndPictureTapPlays() throws Exception {
        // old is two days back, a is one minute before b at today's noon, so two day rows appear
        // and today holds two cells.
        VideoModel old = video(noon(-2), null);
        VideoModel a = video(noon(0) - 60_000, null);
        VideoModel b = video(noon(0), null);
        open();

        // Today's row comes first with a and b; the older day is second, headed with
        // MediaFiles.day(old).
        assertEquals(2, days().size());
        assertEquals(2, cells(0).size());
        assertEquals(1, cells(1).size());
        assertEquals(MediaFiles.day(old),
                ((TextView) days().get(1).findViewById(R.id.demo_out_time_text)).getText().toString());

        // newest first: the first cell of today is b
        cells(0).get(0).performClick();
        // Returns the next started intent and removes it, giving null when nothing was started.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayBackActivity.class.getName(), play.getComponent().getClassName());
        // The playback screen receives the recording as a VideoImageBean under "GLdata".
        VideoImageBean bean = play.getParcelableExtra("GLdata");
        assertEquals(b.VideoPath, bean.video_path);
        assertEquals(b.FilePath, bean.str_imagePath);
        assertEquals(b.time.longValue(), bean.time);

        // the long press is taken whole: no tap follows it
        assertTrue(cells(0).get(1).performLongClick());
        idle();
        // The second cell of today is a: only its files go, b's stay, and two rows (old and b) are
        // left in the database.
        assertTrue(gone(a));
        assertFalse(gone(b));
        assertEquals(2, rows(VideoModel.class).size());
        assertEquals(1, cells(0).size());

        // Removing the only cell of the older day removes that whole day row.
        cells(1).get(0).performLongClick();
        idle();
        assertTrue(gone(old));
        assertEquals(1, days().size());
    }

    @Test
    public void selectModeDeletesTheTickedAfterConfirm() throws Exception {
        // c is newest, so tick(0, 0) marks c and tick(1, 0) marks a, leaving b.
        VideoModel a = video(noon(-1), null);
        VideoModel b = video(noon(0) - 60_000, null);
        VideoModel c = video(noon(0), null);
        open();

        // The right title view enters select mode; the left one turns into the delete text and has
        // no left drawable.
        activity.titleBar.rightView.performClick();
        assertEquals(activity.getString(R.string.del), activity.titleBar.leftView.getText().toString());
        assertNull(activity.titleBar.leftView.getCompoundDrawables()[0]);
        tick(0, 0);
        tick(1, 0);
        // while selecting a tap plays nothing
        cells(0).get(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // In select mode the left title view asks for confirmation, and only dialog_confirm
        // performs the deletion.
        activity.titleBar.leftView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();

        assertTrue(gone(c));
        assertTrue(gone(a));
        assertFalse(gone(b));
        assertEquals(1, rows(VideoModel.class).size());
        assertEquals(1, days().size());
        // After deleting, the screen stays open with the remaining day.
        assertFalse(activity.isFinishing());
        // select mode is left: the title has its back arrow on the left again
        assertEquals(activity.getString(R.string.choose), activity.titleBar.rightView.getText().toString());
        assertEquals("", activity.titleBar.leftView.getText().toString());
        Drawable[] drawables = activity.titleBar.leftView.getCompoundDrawables();
        assertNotNull(drawables[0]);
        assertNull(drawables[2]);
    }

    /** No videos: select mode refused; nothing ticked: delete refused; back leaves the screen. */
    @Test
    public void refusedWithoutVideosOrTicks() throws Exception {
        // With no stored videos, select mode is refused with the no_pic toast and the right view
        // still reads choose.
        open();
        activity.titleBar.rightView.performClick();
        idle();
        assertEquals(activity.getString(R.string.no_pic), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.choose), activity.titleBar.rightView.getText().toString());
        // Outside select mode the left title view closes the screen.
        activity.titleBar.leftView.performClick();
        assertTrue(activity.isFinishing());

        // One video and a fresh activity: entering select mode and deleting with nothing ticked
        // gives no_choose and shows no dialog.
        video(noon(0), null);
        open();
        activity.titleBar.rightView.performClick();
        activity.titleBar.leftView.performClick();
        idle();
        assertEquals(activity.getString(R.string.no_choose), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }
}
