/*
 * Tests the remote playback screen against cameras described in a JSON file that StubCameras
 * loads. cameras() writes that file, store() saves a DevItem and waits for NetDevManager's login,
 * and open() builds the activity. The popup lists the stored devices and their channels. Picking a
 * channel searches that day's recordings, draws them on the ruler and starts replay, which the
 * tests follow through the GLView tag, ShadowAVPlaySDK frame and volume counters and the time
 * text. Camera work runs off the main looper, so waitFor polls with real sleeps while it moves the
 * looper clock. setUp and tearDown fix the default time zone and reset the devices, the activity
 * list and the camera file.
 */
package com.vs98.tsclient.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.gl2jni.GLView;
import com.tutk.IOTC.StubCameras;
import com.vs98.PlaySDK.ShadowAVPlaySDK;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.customview.TimeView;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.widget.RemotePlayBackActivity;

import cn.aigestudio.datepicker.views.DatePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.LocalDate;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Remote playback and the rules of its popup, ruler and stops, against stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayBackTest {
    /**
     * Device IDs of the three cameras; tearDown removes each from NetDevManager.
     */
    static final String YARD = "VS98RPB00000001", GATE = "VS98RPB00000002", SHED = "VS98RPB00000003";

    /**
     * Captured when the test object is built, before setUp changes the default, and put back in
     * tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<RemotePlayBackActivity> controller;
    private RemotePlayBackActivity screen;
    /**
     * Three distinct days of the current month: today plus the first two day numbers that are not
     * today. For example, on day 15 other is day 1 and empty is day 2; on day 1 they are days 2
     * and 3.
     */
    private LocalDate today, other, empty;

    @Before
    public void setUp() throws Exception {
        // A zone with an offset and no daylight saving: ruler times are wall clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        today = LocalDate.now();
        int[] days = new int[2];
        // Checks at most three day numbers, so every pick exists in any month.
        for (int d = 1, n = 0; n < 2; d++) {
            if (d != today.getDayOfMonth()) {
                days[n++] = d;
            }
        }
        other = today.withDayOfMonth(days[0]);
        empty = today.withDayOfMonth(days[1]);
        // Each test starts with an empty MyApplication.activities list.
        MyApplication.activities.clear();
        // The capture step writes into the picture folder and the test lists it, so the folder
        // must exist.
        AppHelper.createDir(AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE));
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before open(); a screen that is already
        // destroyed is not driven through its lifecycle again.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (String id : new String[]{YARD, GATE, SHED}) {
            NetDevManager.getInstance().delDev(id);
        }
        // Reloads the camera description named by the "stubs.cameras" system property, undoing
        // cameras().
        StubCameras.load(System.getProperty("stubs.cameras"));
        TimeZone.setDefault(zone);
    }

    /** Yard (2 channels, recordings as given), Gate and Shed (offline), none recording. */
    private void cameras(String yardRecordings) throws Exception {
        // Yard gets two channels, audio in and the given recordings; Gate has no online flag; Shed
        // is marked offline.
        File f = File.createTempFile("rpb", ".json");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("{\"cameras\":["
                    + "{\"uid\":\"" + YARD + "\",\"password\":\"pw1\",\"channels\":2,\"audioIn\":true,"
                    + "\"recordings\":[" + yardRecordings + "]},"
                    + "{\"uid\":\"" + GATE + "\",\"password\":\"pw2\"},"
                    + "{\"uid\":\"" + SHED + "\",\"password\":\"pw3\",\"online\":false}]}");
        }
        StubCameras.load(f.getPath());
    }

    /**
     * day is 0 or a LocalDate, written through toString; the tests pass 0 for recordings they
     * expect on today's ruler. alarm selects the alert colour on the ruler.
     */
    private static String rec(Object day, String start, String end, boolean alarm) {
        return "{\"day\":\"" + day + "\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"alarm\":" + alarm + "}";
    }

    /** Stores the device and hands it to NetDevManager, as the add form does; waits for its login. */
    private static void store(String id, String pass, String name, int errCode) throws Exception {
        // The user is always "admin"; only the password, ID and name vary.
        DevItem dev = new DevItem();
        dev.setDevID(id);
        dev.setUser("admin");
        dev.setPass(pass);
        dev.setDevName(name);
        DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()).save(dev);
        NetDevManager.getInstance().addDev(dev);
        // A zero errCode waits until the node is ready; any other code waits for that last error,
        // for example ERR_QF_USER_PASSWORD for Gate's wrong password.
        waitFor("login of " + id, () -> {
            NetDevManager.DevNode node = NetDevManager.getInstance().getNode(id);
            return errCode == 0 ? node.isReady() : node.getLastErrCode() == errCode;
        });
    }

    /**
     * Moves the paused main looper's clock by ms and runs every task due by then.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (bounded) for the stand-ins' threads, the main clock moving with real time. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 25 ms, about 7.5 seconds of both real and looper time, before the
        // test fails.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
            advance(25);
        }
        fail("timed out: " + what);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * advance(0) runs tasks that are already due, so a posted toast is shown before it is read;
     * gives null when no toast was shown.
     */
    private static String toast() {
        advance(0);
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /**
     * advance(100) lets the screen's first posted work run, including the camera popup, which the
     * tests expect to find open.
     */
    private void open() {
        controller = Robolectric.buildActivity(RemotePlayBackActivity.class).setup();
        screen = controller.get();
        advance(100);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The content is measured and laid out at 720×1280 so its list and inner views can be found
     * and clicked.
     */
    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("camera popup shown", window != null && window.isShowing());
        View content = window.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 720, 1280);
        return content;
    }

    /**
     * Builds a fresh group view from the adapter instead of reading the list's on-screen children.
     */
    private static String group(ExpandableListView list, int g) {
        View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        return ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString();
    }

    /** Taps the group (expanding it) and then its channel. */
    private static void pick(ExpandableListView list, int g, int channel) {
        View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
        // The child's flat position is computed only after the group click, because expanding a
        // group changes the flat positions.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, channel));
        View child = list.getExpandableListAdapter().getChildView(g, channel, false, null, list);
        list.performItemClick(child, flat, channel);
    }

    private GLView glView() {
        // The GLView is the first child of its container.
        return (GLView) ((ViewGroup) view(R.id.Glview_container)).getChildAt(0);
    }

    /**
     * The tag holds an Integer play state; the tests read 1 as playing, 2 as paused and 0 as
     * stopped.
     */
    private int playState() {
        return (Integer) glView().getTag();
    }

    /**
     * The renderer's play port is the key for ShadowAVPlaySDK's frame and volume counters.
     */
    private long port() {
        return glView().renderer.playPort;
    }

    private TimeView ruler() {
        // The ruler is child 0 of timeViewCont and the recordings' cover is child 1.
        return (TimeView) ((ViewGroup) view(R.id.timeViewCont)).getChildAt(0);
    }

    private LinearLayout cover() {
        return (LinearLayout) ((ViewGroup) view(R.id.timeViewCont)).getChildAt(1);
    }

    /** The ruler scroll that puts that second of the day under the centre line. */
    private int pixel(int sec) {
        // Passes seconds with the true flag and adds getSpace(); the tests compare the scroll
        // view's scrollX with this value.
        return ruler().minutesToPixels(sec, true) + ruler().getSpace();
    }

    private static int sec(int h, int m, int s) {
        return h * 3600 + m * 60 + s;
    }

    /** Checks each drawn recording: its start on the ruler and its colour. */
    private void assertCover(int[] starts, boolean[] alarms) {
        // Bars are laid out left to right and each leftMargin is the gap after the previous bar,
        // so the running sum of margins and widths gives each start. For example, the second bar
        // starts at the first margin plus the first width plus its own margin.
        LinearLayout cover = cover();
        assertEquals(starts.length, cover.getChildCount());
        int left = 0;
        for (int i = 0; i < starts.length; i++) {
            View v = cover.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            left += lp.leftMargin;
            assertEquals("start of recording " + i, pixel(starts[i]), left);
            left += lp.width;
            // Alarm recordings use alert_remote_playback and the others normal_remote_playback.
            int colour = ContextCompat.getColor(screen, alarms[i] ? R.color.alert_remote_playback : R.color.normal_remote_playback);
            assertEquals(colour, ((ColorDrawable) v.getBackground()).getColor());
        }
    }

    private void waitPlaying(String time) throws InterruptedException {
        // Needs all three at once: state 1, at least one decoded frame, and curTime showing the
        // expected hour and minute.
        waitFor("replay at " + time, () -> playState() == 1 && ShadowAVPlaySDK.decodedFrames(port()) > 0
                && time.equals(text(R.id.curTime)));
    }

    /** Drags the ruler to that second and lets go. */
    private void drag(int sec) {
        // Down, scroll and then up, so the release is seen after the scroll; advance(300) runs
        // what the release posts.
        View sv = view(R.id.horizontalScrollView);
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        sv.scrollTo(pixel(sec), 0);
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 10, 0));
        advance(300);
    }

    /** Opens the date picker from that text and taps the day. */
    private void pickDay(View dateText, LocalDate day) {
        dateText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView());
        assertNotNull("date picker shown", picker);
        picker.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 700, 800);
        // getDayOfWeek gives Monday 1 to Sunday 7, so % 7 puts Sunday in column 0. For a month
        // starting on a Wednesday and day 10, cell = 3 + 9 = 12, which is column 5 and row 1,
        // giving x = 550 and y = 350.
        int cell = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
        // Each cell is taken as 100 pixels square, with two rows above the day grid in the 700×800
        // layout.
        float x = (cell % 7 + 0.5f) * 100, y = (2 + cell / 7 + 0.5f) * 100;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Tapping a day closes the picker dialog.
        assertTrue(!dialog.isShowing());
        advance(0);
    }

    /**
     * Depth-first search of the view tree; null when no DatePicker is found.
     */
    private static DatePicker find(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = find(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * No zero padding, so month 3 and day 5 give year-3-5, the form the date texts are compared
     * with.
     */
    private static String ymd(LocalDate d) {
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    @Test
    public void picksChannelAndDayReplaysPausesSeeksCapturesAndStops() throws Exception {
        // Today: 08:00:55–08:01:10, 08:30–08:40 as an alarm, and 09:00:00–09:00:03; the other day:
        // 20:00–20:10.
        cameras(rec(0, "08:00:55", "08:01:10", false) + "," + rec(0, "08:30:00", "08:40:00", true) + ","
                + rec(0, "09:00:00", "09:00:03", false) + "," + rec(other, "20:00:00", "20:10:00", false));
        store(YARD, "pw1", "Yard", NetDevManager.ERR_QF_NO_ERROR);
        // Gate has a wrong password and no name, so it is listed by ID with login_err; Shed is
        // offline and shows no channels.
        store(GATE, "wrong", "", NetDevManager.ERR_QF_USER_PASSWORD);
        store(SHED, "pw3", "Shed", NetDevManager.ERR_QF_DEVICE_OFFLINE);
        open();

        // The popup opens by itself: stored devices with their channels, the failing ones marked.
        ExpandableListView list = popup().findViewById(R.id.remote_expand_listview);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Yard", group(list, 0));
        assertEquals(GATE + "  " + str(R.string.login_err), group(list, 1));
        assertEquals("Shed  " + str(R.string.offline), group(list, 2));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(2));
        View ch2 = list.getExpandableListAdapter().getChildView(0, 1, true, null, list);
        assertEquals(str(R.string.channelNo) + 2, ((TextView) ch2.findViewById(R.id.tv_child_name)).getText().toString());

        // Channel 2 of today: every recording on the ruler, replay from the first.
        pick(list, 0, 1);
        assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        waitPlaying("08:00");
        assertCover(new int[]{sec(8, 0, 55), sec(8, 30, 0), sec(9, 0, 0)}, new boolean[]{false, true, false});
        // The ruler starts scrolled to the first recording.
        assertEquals(pixel(sec(8, 0, 55)), view(R.id.horizontalScrollView).getScrollX());

        // The progress moves the time text and the ruler.
        waitFor("progress", () -> "08:01".equals(text(R.id.curTime)));
        // When the text reaches 08:01, the ruler is at exactly 8:01:00.
        assertEquals(pixel(sec(8, 1, 0)), view(R.id.horizontalScrollView).getScrollX());

        // Pause stops the frames, resume brings them back.
        view(R.id.remote_to_play).performClick();
        // State 2 is paused. The loop samples the frame count every 400 ms, up to ten times, until
        // two samples agree.
        assertEquals(2, playState());
        int frames = -1;
        for (int i = 0; i < 10 && frames != ShadowAVPlaySDK.decodedFrames(port()); i++) {
            frames = ShadowAVPlaySDK.decodedFrames(port());
            Thread.sleep(400);
        }
        assertEquals("frames stop", frames, ShadowAVPlaySDK.decodedFrames(port()));
        // A final copy so the lambda can read the paused count.
        final int paused = frames;
        view(R.id.remote_to_play).performClick();
        assertEquals(1, playState());
        waitFor("frames after resume", () -> ShadowAVPlaySDK.decodedFrames(port()) > paused);

        // Sound on and off the replay, and a snapshot of it.
        CheckBox sound = view(R.id.remote_play_voice);
        sound.performClick();
        assertTrue(sound.isChecked());
        // Sound on sets the port's volume to 100 and off sets it to 0.
        assertEquals(100, ShadowAVPlaySDK.volume(port()));
        sound.performClick();
        assertEquals(0, ShadowAVPlaySDK.volume(port()));
        // A capture shows has_pic and writes exactly one JPEG named with the Yard ID into the
        // picture folder.
        view(R.id.remote_to_capture).performClick();
        assertEquals(str(R.string.has_pic), toast());
        File[] pictures = new File(AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE))
                .listFiles((d, n) -> n.startsWith(YARD) && n.endsWith(".jpg"));
        assertEquals(1, pictures.length);

        // Into a recording: seeks there; into a gap: the next recording; past the last: stops.
        drag(sec(8, 35, 0));
        advance(3500);
        waitFor("seek into a recording", () -> "08:35".equals(text(R.id.curTime)));
        assertEquals(pixel(sec(8, 35, 0)), view(R.id.horizontalScrollView).getScrollX());
        // 08:20 falls between 08:01:10 and 08:30, so the text jumps to 08:30 at once and replay
        // follows from there.
        drag(sec(8, 20, 0));
        assertEquals("08:30", text(R.id.curTime));
        advance(3500);
        waitFor("seek from a gap", () -> "08:30".equals(text(R.id.curTime)));
        assertEquals(pixel(sec(8, 30, 0)), view(R.id.horizontalScrollView).getScrollX());
        // 10:00 is after the last recording ends (09:00:03): replay stops and the GLView is
        // hidden, but the ruler keeps its three bars.
        drag(sec(10, 0, 0));
        assertEquals(0, playState());
        assertEquals(View.GONE, glView().getVisibility());
        assertEquals(3, cover().getChildCount());

        // The date text opens the picker; a day without recordings, then another day.
        pickDay(view(R.id.curDate), empty);
        // A day with no recordings gives no_remote_recod and clears the ruler.
        waitFor("nothing found", () -> str(R.string.no_remote_recod).equals(toast()));
        assertEquals(0, cover().getChildCount());
        pickDay(view(R.id.curDate), other);
        // Picking the other day updates the date text and replays from 20:00.
        assertEquals(ymd(other), text(R.id.curDate));
        waitPlaying("20:00");
        assertCover(new int[]{sec(20, 0, 0)}, new boolean[]{false});

        // The camera drops off: the replay stops with the network error.
        StubCameras.setOnline(YARD, false);
        waitFor("network error", () -> str(R.string.network_error).equals(toast()));
        assertEquals(0, playState());
        assertEquals(View.GONE, glView().getVisibility());
    }

    @Test
    public void endStopsQuietlyPlayRestartsAndAnotherDayStartsAtItsFirst() throws Exception {
        // Two two-second recordings today and one five-second recording on the other day, so each
        // ends quickly.
        cameras(rec(0, "09:00:00", "09:00:02", false) + "," + rec(0, "10:00:00", "10:00:02", false) + ","
                + rec(other, "07:00:00", "07:00:05", false));
        store(YARD, "pw1", "Yard", NetDevManager.ERR_QF_NO_ERROR);
        open();
        pick((ExpandableListView) popup().findViewById(R.id.remote_expand_listview), 0, 0);
        waitPlaying("09:00");

        // The camera reports the end: the screen waits for the decoder, then stops without a notice.
        waitFor("end of replay", () -> playState() == 0);
        assertEquals(View.GONE, glView().getVisibility());
        // The end of replay shows no toast.
        assertNull(toast());

        // Play at the end replays the last recording from its start.
        view(R.id.remote_to_play).performClick();
        // Play after the end restarts the last recording (10:00), not the first.
        waitPlaying("10:00");

        // Another day with fewer recordings replays from its first.
        pickDay(view(R.id.curDate), other);
        waitPlaying("07:00");

        // Before the first recording the replay stops; play after the last is refused by the camera.
        drag(sec(6, 0, 0));
        assertEquals(0, playState());
        drag(sec(8, 0, 0));
        view(R.id.remote_to_play).performClick();
        waitFor("refused", () -> str(R.string.network_error).equals(toast()));
        assertEquals(0, playState());
        assertEquals(View.GONE, glView().getVisibility());
    }

    @Test
    public void popupRefreshesOnLoginAndSearchesItsOwnDate() throws Exception {
        // The only recording is on the other day, and only Shed is stored at first, so the popup
        // lists one group.
        cameras(rec(other, "07:00:00", "07:10:00", true));
        store(SHED, "pw3", "Shed", NetDevManager.ERR_QF_DEVICE_OFFLINE);
        open();
        View popup = popup();
        ExpandableListView list = popup.findViewById(R.id.remote_expand_listview);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // A camera that logs in while the popup shows is listed with its channels.
        store(YARD, "pw1", "Yard", NetDevManager.ERR_QF_NO_ERROR);
        waitFor("list refreshed", () -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Yard", group(list, 1));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

        // The popup's own date only changes its text; the channel is then searched on that day.
        String before = text(R.id.curDate);
        // The popup's own date text only changes endTime; the main date and the ruler stay as they
        // were.
        pickDay(popup.findViewById(R.id.Rel_endTime), other);
        assertEquals(ymd(other), ((TextView) popup.findViewById(R.id.endTime)).getText().toString());
        assertEquals(before, text(R.id.curDate));
        assertEquals(0, cover().getChildCount());
        // Picking the channel then copies the popup's date into curDate and searches that day,
        // drawing one alarm bar.
        pick(list, 1, 0);
        assertEquals(ymd(other), text(R.id.curDate));
        waitPlaying("07:00");
        assertCover(new int[]{sec(7, 0, 0)}, new boolean[]{true});

        // keys other than back keep their default handling (volume)
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
