/*
 * Drives the singleton NetDevManager and AVPlayer against the cameras StubCameras serves: logins
 * and their error codes, live streams, PTZ commands, record search, replay control, talk and
 * sound, and device settings. Callbacks arrive on other threads or through the main looper, so the
 * tests wait with waitFor, which idles the Robolectric main looper while polling. setUp and
 * tearDown reset StubCameras and delete every id used, because the shared manager would otherwise
 * carry nodes from one test to the next.
 */
package com.vs98.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.gl2jni.GLView;
import com.tutk.IOTC.StubCameras;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.AVPlayer;
import com.vs98.PlaySDK.ShadowAVPlaySDK;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** NetDevManager and AVPlayer against the stand-in cameras of stubs/cameras.json. */
@RunWith(RobolectricTestRunner.class)
public class NetDevManagerTest {
    /**
     * Three devices that log in, two cameras and a recorder with four channels, and one that
     * StubCameras reports off line.
     */
    static final String CAM1 = "VS98CAM00000001", CAM2 = "VS98CAM00000002", NVR = "VS98NVR00000003",
            OFFLINE = "VS98CAM00000004";
    final NetDevManager mgr = NetDevManager.getInstance();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A fresh id for each test instance that no camera knows, so its login must end in
     * ERR_QF_NOT_FIND_DEV.
     */
    final String unknown = "VS98NOPE" + System.nanoTime();

    @Before
    public void setUp() {
        StubCameras.reset();
        mgr.reconnectAll(false);
    }

    /** Later runs log in afresh: no node keeps a wrong password or an off-line camera of this class. */
    @After
    public void tearDown() {
        for (String uid : new String[]{CAM1, CAM2, NVR, OFFLINE, unknown})
            mgr.delDev(uid);
        StubCameras.reset();
    }

    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Polls cond every 20 ms for up to 6 seconds, idling the main looper before each sleep so
        // that callbacks posted to it run; the last idle runs whatever the final change posted.
        long end = System.currentTimeMillis() + 6000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static DevItem item(String uid, String user, String pass) {
        DevItem d = new DevItem();
        d.setDevID(uid);
        d.setUser(user);
        d.setPass(pass);
        d.setDevName(uid);
        return d;
    }

    /** A new node for the device, so it logs in now whatever earlier runs left. */
    NetDevManager.DevNode fresh(String uid, String user, String pass) {
        mgr.delDev(uid);
        return mgr.addDev(item(uid, user, pass));
    }

    NetDevManager.DevNode login(String uid, String pass) throws Exception {
        final NetDevManager.DevNode n = fresh(uid, "admin", pass);
        // Returns only once the node reports ready, so the stream and setting calls that follow
        // find a logged-in device.
        waitFor(uid + " ready", () -> n.isReady());
        return n;
    }

    /** The device stored as the app stores it (AVPlayer looks it up in the database). */
    void store(String uid, String pass) throws Exception {
        // Called before attaching in the replay and talk tests; the unknown id, which is never
        // stored, is refused by attachReplay.
        DatabaseHelper.getDatabase(ctx).save(item(uid, "admin", pass));
    }

    @Test
    public void loginResultsAndErrorCodes() throws Exception {
        // These maps are synchronized because the callbacks may run off the test thread; the last
        // answer for each id wins.
        final Map<String, Integer> errors = Collections.synchronizedMap(new HashMap<String, Integer>());
        final Map<String, Boolean> connects = Collections.synchronizedMap(new HashMap<String, Boolean>());
        mgr.setMessageCB(new NetDevManager.CBOnMessage() {
            public void onConnect(String id, boolean succ) {
                connects.put(id, succ);
            }

            public void onError(String id, String from, int code) {
                errors.put(id, code);
            }
        });
        fresh(CAM1, "admin", "admin123");
        fresh(NVR, "admin", "nvr12345");
        fresh(unknown, "admin", "x");
        fresh(OFFLINE, "admin", "admin123");
        fresh(CAM2, "admin", "wrong");
        // Three of the five logins fail (the unknown id, the off-line camera and the wrong
        // password), hence at least three errors alongside the two successful connects.
        waitFor("logins", () -> Boolean.TRUE.equals(connects.get(CAM1)) && Boolean.TRUE.equals(connects.get(NVR))
                && errors.size() >= 3);
        assertEquals(NetDevManager.ERR_QF_NOT_FIND_DEV, (int) errors.get(unknown));
        assertEquals(NetDevManager.ERR_QF_DEVICE_OFFLINE, (int) errors.get(OFFLINE));
        assertEquals(NetDevManager.ERR_QF_USER_PASSWORD, (int) errors.get(CAM2));
        assertTrue(mgr.getNode(CAM2).isLoginFail());
        assertFalse(mgr.devIsOk(OFFLINE));

        NetDevManager.DevNode cam = mgr.getNode(CAM1), nvr = mgr.getNode(NVR);
        // The single camera has one channel with chat, PTZ and audio; the recorder has four
        // channels and no chat on channel 0.
        assertEquals(1, cam.getCamNum());
        assertTrue(cam.isSuppChat(0) && cam.isSuppPTZ(0) && cam.isSuppAudio(0));
        assertEquals(4, nvr.getCamNum());
        assertFalse(nvr.isSuppChat(0));
        assertTrue(mgr.getSessionInfo(CAM1) != null);

        // the camera goes off line: the session ends and the device is reported down
        StubCameras.setOnline(NVR, false);
        // Losing the camera must both call onConnect with false and make devIsOk false, after
        // which no stream can be opened.
        waitFor("NVR down", () -> Boolean.FALSE.equals(connects.get(NVR)) && !mgr.devIsOk(NVR));
        assertFalse(mgr.openAVStream(NVR, 0, 0, null, null));
    }

    @Test
    public void liveStreamReachesCallbacks() throws Exception {
        login(CAM1, "admin123");
        final List<int[]> heads = Collections.synchronizedList(new ArrayList<int[]>());
        final List<long[]> frames = Collections.synchronizedList(new ArrayList<long[]>()); // {type, flag, len, width}
        NetDevManager.CBOnAVData cb = new NetDevManager.CBOnAVData() {
            public void onHeadFrame(int what, int a1, int a2, int a3, int a4) {
                heads.add(new int[]{what, a1, a2, a3, a4});
            }

            public void onFrameData(byte[] data, int len, int type, int flag, long ts) {
                // For video (type 0), bytes 4 and 5 are read as a little-endian 16-bit width: 0x80
                // and 0x02 give 128 + 2*256 = 640; audio frames record 0.
                frames.add(new long[]{type, flag, len, type == 0 ? (data[4] & 0xFF | (data[5] & 0xFF) << 8) : 0});
            }
        };
        // Channel 0 with stream 1, which the width check below expects to be the 640-wide sub
        // stream.
        assertTrue(mgr.openAVStream(CAM1, 0, 1, cb, null));
        waitFor("frames", () -> frames.size() > 20);
        mgr.closeAVStream(CAM1, 0);
        // Closing is asynchronous, so the test waits until StubCameras counts no open stream for
        // the camera.
        waitFor("stream stopped", () -> StubCameras.streams(CAM1) == 0);

        long[] first = null;
        int audio = 0;
        // Iterates over a copy, since callbacks may still be adding to the synchronized list.
        for (long[] f : new ArrayList<long[]>(frames)) {
            if (f[0] == 0 && first == null)
                first = f;
            if (f[0] == 1)
                audio++;
        }
        assertEquals("the first video frame is an I-frame", 1, first[1]);
        assertEquals("sub stream", 640, first[3]);
        assertTrue(audio > 0);
        boolean videoHead = false, audioHead = false;
        for (int[] h : heads) {
            // A video head is one with what 28 and a first value of 0; the audio head must name
            // QF_CODEC_G711A with 8000, 1 and 16.
            videoHead |= h[0] == 28 && h[1] == 0;
            audioHead |= h[0] == 0 && h[1] == AVPlaySDK.QF_CODEC_G711A && h[2] == 8000 && h[3] == 1 && h[4] == 16;
        }
        assertTrue(videoHead && audioHead);
    }

    @Test
    public void ptzCommandsReachTheCamera() throws Exception {
        login(CAM1, "admin123");
        // Eighteen commands, each with speed 4; command 9 is expected to be dropped, leaving
        // seventeen at the camera.
        int[] cmds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16, 17, 33, 35, 9};
        for (int c : cmds)
            mgr.sendPTZCtrl(CAM1, 0, c, (byte) 4, 0);
        waitFor("17 commands", () -> StubCameras.ptzCommands(CAM1).size() >= 17);
        // A short extra wait lets any eighteenth command arrive, so the length check of the array
        // below would catch it.
        Thread.sleep(100);
        List<int[]> got = StubCameras.ptzCommands(CAM1);
        int[] controls = new int[got.size()];
        for (int i = 0; i < got.size(); i++)
            controls[i] = got.get(i)[1];
        // Index 1 of each received command holds its control code, listed in the order the
        // commands were sent; for example, command 1 arrives as 2 and command 33 as 10.
        assertArrayEquals("cmd 9 is not sent", new int[]{0, 2, 7, 6, 8, 1, 5, 3, 4, 21, 22, 23, 24, 26, 25, 10, 12}, controls);
        assertArrayEquals(new int[]{0, 0, 4, 0}, got.get(0));
        // For the preset command, the 4 moves from index 2, where plain commands carry it, to
        // index 3.
        assertArrayEquals("a preset goes as the point", new int[]{0, 10, 0, 4}, got.get(15));
    }

    @Test
    public void recordSearchParsedIntoEvents() throws Exception {
        login(CAM1, "admin123");
        login(NVR, "nvr12345");
        LocalDate today = LocalDate.now();
        CppStruct.STimeDay day = new CppStruct.STimeDay();
        day.year = (short) today.getYear();
        day.month = (byte) today.getMonthValue();
        day.day = (byte) today.getDayOfMonth();
        // CAM1 channel 0 and NVR channel 3 are searched for today.
        final List<CppStruct.SAvEvent> cam = search(CAM1, 0, day), nvr = search(NVR, 3, day);

        // The first CAM1 recording starts at hour 8 and ends at second 6 with event 0, the second
        // is an alarm, and the third ends at minute 20.
        assertEquals(3, cam.size());
        CppStruct.SAvEvent e = cam.get(0);
        assertEquals(today.getYear(), e.stBeginTime.year);
        assertEquals(today.getMonthValue(), e.stBeginTime.month);
        assertEquals(today.getDayOfMonth(), e.stEndTime.day);
        assertEquals(8, e.stBeginTime.hour);
        assertEquals(6, e.stEndTime.second);
        assertEquals(0, e.event);
        assertTrue("alarm", cam.get(1).event != 0);
        assertEquals(20, cam.get(2).stEndTime.minute);
        assertEquals(2, nvr.size());
    }

    List<CppStruct.SAvEvent> search(String uid, int ch, CppStruct.STimeDay day) throws Exception {
        final List<CppStruct.SAvEvent> got = new ArrayList<CppStruct.SAvEvent>();
        final boolean[] end = {false};
        // Batches from onFetch are gathered until onEnd sets the flag that the wait polls.
        assertTrue(mgr.searchRecordFile(uid, ch, day, new NetDevManager.CBRemoteFileSearch() {
            public void onFetch(ArrayList<CppStruct.SAvEvent> list) {
                got.addAll(list);
            }

            public void onEnd() {
                end[0] = true;
            }
        }));
        waitFor("search end", () -> end[0]);
        return got;
    }

    static CppStruct.STimeDay at(int h, int m, int s) {
        LocalDate d = LocalDate.now();
        CppStruct.STimeDay t = new CppStruct.STimeDay();
        t.year = (short) d.getYear();
        t.month = (byte) d.getMonthValue();
        t.day = (byte) d.getDayOfMonth();
        t.hour = (byte) h;
        t.minute = (byte) m;
        t.second = (byte) s;
        return t;
    }

    @Test
    public void replayPlaysPausesSeeksAndStops() throws Exception {
        store(CAM1, "admin123");
        login(CAM1, "admin123");
        final AVPlaySDK sdk = AVPlaySDK.getInstance();
        final AVPlayer player = new AVPlayer(new GLView(ctx), ctx);
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        // Epoch seconds of today's 00:00 taken as if it were UTC, the scale PlayerGetCurrentTime
        // is compared against; 08:00 is then midnight + 28800.
        final long midnight = LocalDate.now().atStartOfDay().toEpochSecond(ZoneOffset.UTC);

        assertFalse("a device not stored", player.attachReplay(unknown, 0, at(8, 0, 0), states::add));
        assertTrue(player.attachReplay(CAM1, 0, at(8, 0, 0), states::add));
        final long port = player.getVideoPort();
        waitFor("replay frames", () -> ShadowAVPlaySDK.decodedFrames(port) > 5);
        int t = sdk.PlayerGetCurrentTime(port);
        // The first decoded frames must lie within the six seconds after 08:00, the requested
        // start.
        assertTrue("utc of 08:00:0x, got " + (t - midnight), t >= midnight + 8 * 3600 && t < midnight + 8 * 3600 + 6);

        assertTrue(mgr.replayPause(player.getmPlayHandle(), true));
        // The first 300 ms lets frames already in flight be decoded; during the second, the count
        // must stay still.
        Thread.sleep(300);
        int paused = ShadowAVPlaySDK.decodedFrames(port);
        Thread.sleep(300);
        assertEquals(paused, ShadowAVPlaySDK.decodedFrames(port));
        assertTrue(mgr.replayPause(player.getmPlayHandle(), false));
        waitFor("resumed", () -> ShadowAVPlaySDK.decodedFrames(port) > paused + 3);

        // Seeking takes both the clock time and its epoch seconds, 12:00 being midnight + 43200.
        assertTrue(mgr.replaySeek(player.getmPlayHandle(), at(12, 0, 0), midnight + 12 * 3600));
        waitFor("at 12:00", () -> sdk.PlayerGetCurrentTime(port) >= midnight + 12 * 3600);

        player.deattachCamera();
        waitFor("replay stopped", () -> StubCameras.streams(CAM1) == 0);
        // No state was reported during the whole run, so neither pause, seek nor stop counts as an
        // end.
        assertTrue(states.isEmpty());

        // the last recording ends at 12:20:00: the end comes as onError(1)
        assertTrue(player.attachReplay(CAM1, 0, at(12, 19, 58), states::add));
        waitFor("end of replay", () -> states.contains(1));
        player.deattachCamera();
    }

    @Test
    public void talkAndSoundFollowTheCamera() throws Exception {
        store(CAM1, "admin123");
        store(CAM2, "888888");
        login(CAM1, "admin123");
        login(CAM2, "888888");
        AVPlayer player = new AVPlayer(new GLView(ctx), ctx);
        assertTrue(player.attachCamera(CAM1, 0, null));
        final long port = player.getVideoPort();
        waitFor("decoded", () -> ShadowAVPlaySDK.decodedFrames(port) > 0);
        // attachCamera opens the 1280x720 main stream, unlike the sub stream of the live test.
        assertArrayEquals("main stream", new int[]{1280, 720}, ShadowAVPlaySDK.videoSize(port));
        assertTrue(player.playSound(true));
        assertEquals(100, ShadowAVPlaySDK.volume(port));

        assertTrue(player.toTalk(true));
        waitFor("talk audio at the camera", () -> StubCameras.talkBytes(CAM1) > 1000);
        assertTrue(player.toTalk(false));
        waitFor("capture stopped", () -> !ShadowAVPlaySDK.capturing());
        // After capture stops, the byte count must stay the same for 200 ms, so no talk audio goes
        // out after toTalk(false).
        long sent = StubCameras.talkBytes(CAM1);
        Thread.sleep(200);
        assertEquals(sent, StubCameras.talkBytes(CAM1));
        player.deattachCamera();
        waitFor("stream stopped", () -> StubCameras.streams(CAM1) == 0);

        // a camera without audio in or out
        AVPlayer garage = new AVPlayer(new GLView(ctx), ctx);
        // Attaching succeeds; only sound and talk are refused.
        assertTrue(garage.attachCamera(CAM2, 0, null));
        assertFalse(garage.playSound(true));
        assertFalse(garage.toTalk(true));
        garage.deattachCamera();
    }

    @Test
    public void deviceSettingAnsweredThroughCfgCallback() throws Exception {
        login(CAM1, "admin123");
        final List<Object[]> got = Collections.synchronizedList(new ArrayList<Object[]>());
        mgr.setConfigCB((id, what, body) -> got.add(new Object[]{id, what, body}));
        // Eight bytes written with code 816 are read back with 818: the set is answered as 817
        // with four zero bytes, and the get as 819 with the same eight bytes.
        byte[] motion = {0, 0, 0, 0, 75, 0, 0, 0};
        assertTrue(mgr.setConfig(CAM1, 816, motion));
        waitFor("set answer", () -> got.size() == 1);
        assertTrue(mgr.getConfig(CAM1, 818, new byte[8]));
        waitFor("get answer", () -> got.size() == 2);
        assertEquals(CAM1, got.get(0)[0]);
        assertEquals(817, got.get(0)[1]);
        assertArrayEquals(new byte[4], (byte[]) got.get(0)[2]);
        assertEquals(819, got.get(1)[1]);
        assertArrayEquals(motion, (byte[]) got.get(1)[2]);
        // OFFLINE is never added in this test, so the request is refused.
        assertFalse("not for a device that is not logged in", mgr.getConfig(OFFLINE, 818, new byte[8]));
    }
}
