/*
 * Tests LocalMediaActivity, which lists stored pictures by day: an outer RecyclerView with one row
 * per day, each holding an inner RecyclerView of picture cells that the helpers reach by walking
 * children. MediaFiles builds the fixtures; in these tests picture(time, false) adds a row whose
 * file is missing, and rows() reads what is stored. Tapping a cell opens a ViewPager browser in a
 * PopupWindow, and a long press deletes a picture. The title bar's right view toggles select mode,
 * where ticked pictures are shared through a chooser intent or deleted after a confirmation
 * dialog. The controller and activity fields are set by open(), so each test calls it before using
 * any other helper.
 */
package com.vs98.tsclient.media;

import static com.vs98.tsclient.media.MediaFiles.children;
import static com.vs98.tsclient.media.MediaFiles.noon;
import static com.vs98.tsclient.media.MediaFiles.picture;
import static com.vs98.tsclient.media.MediaFiles.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.TouchImageView;
import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.customview.TsappTitle;
import com.vs98.tsclient.widget.LocalMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local pictures, grouped by day, the browser, long press and select mode. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * Kept so that a test can drive the screen to destroy.
     */
    private ActivityController<LocalMediaActivity> controller;
    private LocalMediaActivity activity;

    @Before
    public void fileProvider() throws Exception {
        // Runs before each test, so whatever state this call clears does not carry over from an
        // earlier test.
        MediaFiles.forgetFileProviderRoots();
    }

    private void open() {
        controller = Robolectric.buildActivity(LocalMediaActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> days() {
        // One view per listed day, newest first, as the tests assert.
        return children((RecyclerView) activity.findViewById(R.id.rec_video_recyclerview));
    }

    private static List<View> cells(View day) {
        // The picture cells of one day, in the order the inner list shows them.
        return children((RecyclerView) day.findViewById(R.id.demo_out_recyclerview));
    }

    private static String dayText(View day) {
        return ((TextView) day.findViewById(R.id.demo_out_time_text)).getText().toString();
    }

    private void tick(View cell) {
        // In select mode, clicking a cell's checkbox ticks or unticks that picture.
        cell.findViewById(R.id.checkbox_choose).performClick();
    }

    private void selectMode() {
        // The same view both enters and leaves select mode; its text switches between "no" and
        // "choose".
        activity.titleBar.rightView.performClick();
        idle();
    }

    @Test
    public void picturesByDayNewestFirstAndBrowserOnTappedPicture() throws Exception {
        // Times are in milliseconds, so 3600_000 is one hour: yesterday has pictures at 11:00 and
        // 12:00, and today has 10:00, 11:00 (without a file) and 12:00.
        Pcture old1 = picture(noon(-1) - 3600_000, true);
        picture(noon(-1), true);
        Pcture new1 = picture(noon(0) - 7200_000, true);
        Pcture gone = picture(noon(0) - 3600_000, false);
        Pcture new2 = picture(noon(0), true);
        open();

        List<View> days = days();
        assertEquals(2, days.size());
        // Today is listed first; each day holds two cells, because the 11:00 picture without a
        // file is dropped.
        assertEquals(MediaFiles.day(new2), dayText(days.get(0)));
        assertEquals(MediaFiles.day(old1), dayText(days.get(1)));
        assertEquals(2, cells(days.get(0)).size());
        assertEquals(2, cells(days.get(1)).size());
        // the picture whose file is gone lost its row
        assertEquals(4, rows(Pcture.class).size());
        for (Pcture p : rows(Pcture.class)) {
            assertFalse(p.FilePath.equals(gone.FilePath));
        }

        // today's second cell is the older picture of today (newest first): the browser opens on it
        cells(days.get(0)).get(1).findViewById(R.id.demo_inner_img).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View browser = popup.getContentView();
        // Today's cells run newest first, 12:00 then 10:00; tapping the second gives "2 / 2", so
        // the browser holds only the tapped day's pictures and opens at index 1.
        assertEquals("2 / 2", ((TextView) browser.findViewById(R.id.tvCountPage)).getText().toString());
        ViewPager pager = browser.findViewById(R.id.popwind_viewpager);
        assertEquals(1, pager.getCurrentItem());
        page(pager, new1);

        pager.setCurrentItem(0, false);
        idle();
        assertEquals("1 / 2", ((TextView) browser.findViewById(R.id.tvCountPage)).getText().toString());
        // Tapping a page closes the browser.
        page(pager, new2).performClick();
        assertFalse(popup.isShowing());
    }

    /** Laid out at a phone's size: a 48dp title bar, and a day's pictures below it, three a row. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void atAPhoneSizeTheDaysLieBelowTheTitleBar() throws Exception {
        picture(noon(0) - 60_000, true);
        picture(noon(0), true);
        open();
        View bar = activity.titleBar;
        assertEquals(Math.round(48 * activity.getResources().getDisplayMetrics().density), bar.getHeight());
        RecyclerView day = activity.findViewById(R.id.rec_video_recyclerview);
        View cell = ((RecyclerView) day.getChildAt(0).findViewById(R.id.demo_out_recyclerview)).getChildAt(0);
        int[] barAt = new int[2], cellAt = new int[2];
        bar.getLocationInWindow(barAt);
        cell.getLocationInWindow(cellAt);
        // The first cell starts no higher than the bottom edge of the title bar.
        assertTrue(cellAt[1] >= barAt[1] + bar.getHeight());
        int screen = activity.getWindow().getDecorView().getWidth();
        assertTrue(cell.getWidth() + " of " + screen, cell.getWidth() > screen / 4 && cell.getWidth() <= screen / 3);
        assertEquals(Math.round(96 * activity.getResources().getDisplayMetrics().density), cell.getHeight());
    }

    /** The browser page showing that picture. */
    private static TouchImageView page(ViewPager pager, Pcture picture) {
        // ViewPager creates its page views while measuring, so a fixed 320 by 470 measure is done
        // before the pages are searched.
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        for (int i = 0; i < pager.getChildCount(); i++) {
            TouchImageView page = (TouchImageView) pager.getChildAt(i);
            // Pages are matched by content description, which is the picture's file name.
            if (new File(picture.FilePath).getName().equals(page.getContentDescription())) {
                assertTrue(page.getDrawable() != null);
                return page;
            }
        }
        throw new AssertionError("no page of " + picture.FilePath);
    }

    @Test
    public void longPressDeletesThePicture() throws Exception {
        Pcture keep = picture(noon(0) - 60_000, true);
        Pcture drop = picture(noon(0), true);
        open();

        // The first cell is the newest picture; a long press deletes its file and row at once,
        // with no confirmation.
        cells(days().get(0)).get(0).findViewById(R.id.demo_inner_img).performLongClick();
        idle();

        assertFalse(new File(drop.FilePath).exists());
        assertTrue(new File(keep.FilePath).exists());
        assertEquals(1, rows(Pcture.class).size());
        assertEquals(1, cells(days().get(0)).size());
    }

    /** A ticked picture deleted by a long press is skipped when the selection is deleted. */
    @Test
    public void selectionDeleteSkipsAPictureAlreadyDeleted() throws Exception {
        Pcture a = picture(noon(0) - 60_000, true);
        Pcture b = picture(noon(0), true);
        open();
        selectMode();
        tick(cells(days().get(0)).get(0));
        tick(cells(days().get(0)).get(1));
        cells(days().get(0)).get(0).findViewById(R.id.demo_inner_img).performLongClick();
        activity.findViewById(R.id.del_img).performClick();
        // Confirming still deletes a, with nothing thrown for b, which had already been removed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();

        assertFalse(new File(a.FilePath).exists() || new File(b.FilePath).exists());
        assertEquals(0, rows(Pcture.class).size());
    }

    @Test
    public void selectModeDeletesAfterConfirmAndSharesTheTicked() throws Exception {
        // The three pictures are one minute apart, so the cells read c, b, a; ticking cells 0 and
        // 2 selects c and a.
        Pcture a = picture(noon(0) - 120_000, true);
        Pcture b = picture(noon(0) - 60_000, true);
        Pcture c = picture(noon(0), true);
        open();

        selectMode();
        View options = activity.findViewById(R.id.option_view);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(activity.getString(R.string.no), activity.titleBar.rightView.getText().toString());
        List<View> cells = cells(days().get(0));
        assertEquals(View.VISIBLE, cells.get(0).findViewById(R.id.checkbox_choose).getVisibility());
        tick(cells.get(0));
        tick(cells.get(2));

        activity.findViewById(R.id.share_img).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Shared files go out as FileProvider content URIs, listed in cell order: c first, then a.
        assertTrue(uris.get(0).toString().startsWith("content://com.vs98.tsclient.fileprovider/"));
        assertTrue(uris.get(0).toString().endsWith(new File(c.FilePath).getName()));
        assertTrue(uris.get(1).toString().endsWith(new File(a.FilePath).getName()));

        activity.findViewById(R.id.del_img).performClick();
        // Delete first asks for confirmation; the file stays in place until it is confirmed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.really_delete),
                ((TextView) dialog.findViewById(R.id.dialog_info)).getText().toString());
        assertTrue(new File(a.FilePath).exists());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle();

        assertFalse(new File(a.FilePath).exists());
        assertFalse(new File(c.FilePath).exists());
        assertTrue(new File(b.FilePath).exists());
        assertEquals(1, rows(Pcture.class).size());
        assertEquals(b.FilePath, rows(Pcture.class).get(0).FilePath);
        // A confirmed delete leaves select mode: options are hidden, the title reads "choose"
        // again and checkboxes are gone.
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(activity.getString(R.string.choose), activity.titleBar.rightView.getText().toString());
        assertEquals(View.GONE, cells(days().get(0)).get(0).findViewById(R.id.checkbox_choose).getVisibility());
    }

    @Test
    public void withoutPicturesSelectModeIsRefused() {
        open();
        selectMode();
        // With no pictures, select mode is refused with the no_pic toast.
        assertEquals(activity.getString(R.string.no_pic), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.option_view).getVisibility());
        assertEquals(0, days().size());
        // a screen gone is no longer among the app's activities
        assertTrue(MyApplication.activities.contains(activity));
        controller.pause().stop().destroy();
        assertFalse(MyApplication.activities.contains(activity));
    }

    /** A picture whose file went after the days were listed opens on an empty page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as Android does: none for a missing file
    public void browserOpensOnAPictureWhoseFileWent() throws Exception {
        Pcture went = picture(noon(0), true);
        open();
        // The file is removed after the days were listed, so its cell is still shown.
        new File(went.FilePath).delete();
        cells(days().get(0)).get(0).findViewById(R.id.demo_inner_img).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewPager pager = popup.getContentView().findViewById(R.id.popwind_viewpager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        // The browser still opens with a page for the picture; GraphicsMode NATIVE means the page
        // gets no decoded image.
        assertEquals(1, pager.getChildCount());
        assertTrue(popup.isShowing());
    }

    /** A title bar given only some attributes and no listener: title, background and back work. */
    @Test
    public void titleBarFromItsAttributesAlone() {
        // A plain host activity, so a click on back can be checked to finish it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.middleText, "Pictures")
                .addAttribute(R.attr.leftBackground, "@drawable/back")
                .build();
        TsappTitle title = new TsappTitle(host, attrs);
        // Reads the title bar's third child as its middle text.
        TextView middle = (TextView) title.getChildAt(2);
        assertEquals("Pictures", middle.getText().toString());
        // Without colour or size attributes the middle text is black at 20sp, for example 40 px at
        // a scaled density of 2, checked within 1 px.
        assertEquals(Color.BLACK, middle.getCurrentTextColor());
        assertEquals(20 * host.getResources().getDisplayMetrics().scaledDensity, middle.getTextSize(), 1);
        assertTrue(title.leftView.getBackground() instanceof BitmapDrawable);
        // No listener was set, yet back still finishes the host.
        title.leftView.performClick();
        assertTrue(host.isFinishing());
    }

    /**
     * Select mode: nothing ticked refuses share and delete with no_choose; a tap opens no browser;
     * one ticked goes as one stream; cancel deletes nothing and leaves select mode, ticks dropped.
     */
    @Test
    public void selectModeRefusalsSingleShareAndCancel() throws Exception {
        Pcture only = picture(noon(0), true);
        open();
        selectMode();
        // Nothing is ticked, so delete shows no_choose and opens no dialog, and share starts
        // nothing.
        activity.findViewById(R.id.del_img).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_choose), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.share_img).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // In select mode a tap does not open the browser.
        cells(days().get(0)).get(0).findViewById(R.id.demo_inner_img).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        tick(cells(days().get(0)).get(0));
        activity.findViewById(R.id.share_img).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single ticked picture is shared with ACTION_SEND and one stream instead of a list.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(only.FilePath).getName()));

        activity.findViewById(R.id.del_img).performClick();
        // Cancel keeps the file and its row but still leaves select mode.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_cancel).performClick();
        idle();
        assertTrue(new File(only.FilePath).exists());
        assertEquals(1, rows(Pcture.class).size());
        assertEquals(View.GONE, activity.findViewById(R.id.option_view).getVisibility());
        selectMode();
        // Going back into select mode starts with nothing ticked, so share again starts nothing.
        assertFalse(((CheckBox) cells(days().get(0)).get(0).findViewById(R.id.checkbox_choose)).isChecked());
        activity.findViewById(R.id.share_img).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
