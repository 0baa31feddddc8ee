/*
 * Stand-in for the cameras that the TUTK IOTC/AV SDK (com.tutk.IOTC: IOTCAPIs, AVAPIs, a native
 * library served nowhere) connects to. The cameras come from a JSON settings file: the system
 * property "stubs.cameras" (a file path) or, by default, the class-path resource cameras.json
 * (stubs/cameras.json). Each camera answers the device protocol NetDevManager speaks (capacity,
 * heartbeat, live frames, PTZ, record search, replay, talk, device settings); the static methods
 * marked "test" let a run read what a camera received and switch it on or off line.
 *
 * Video frame payload (read by the player stand-in ShadowAVPlaySDK), little-endian:
 *   "VSF1", width (short), height (short), frame number (int), colour ARGB (int), filler.
 */
package com.tutk.IOTC;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class StubCameras {
    static final int IOTC_ER_UNLICENSE = -10, IOTC_ER_INVALID_SID = -14, IOTC_ER_REMOTE_TIMEOUT_DISCONNECTED = -23,
            IOTC_ER_DEVICE_EXCEED_MAX_SESSION = -48, IOTC_ER_DEVICE_OFFLINE = -90;
    static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001, AV_ER_WRONG_VIACCOUNT = -20009, AV_ER_INVALID_SID = -20010,
            AV_ER_TIMEOUT = -20011, AV_ER_DATA_NOREADY = -20012, AV_ER_SESSION_CLOSE_BY_REMOTE = -20015,
            AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
    static final int[][] SETTING_PAIRS = {{784, 786}, {816, 818}, {832, 834}, {2178, 2180}, {2182, 2184}, {2186, 2188}};
    static final int[] SETTING_COMMANDS = {882, 896, 928, 944, 2070, 2134};

    /** A camera of the settings file with its state. */
    public static final class Camera {
        public String uid, user, password, name, version, address;
        public int channels, devType, lanType, odm, maxSessions;
        public boolean audioIn, audioOut, ptz, online, onLan, onCable;
        public String wifiSsid, wifiPassword;
        final List<Object[]> recordings = new ArrayList<Object[]>(); // {day spec, start sec, end sec, alarm}
        final List<int[]> ptzLog = new ArrayList<int[]>();
        final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
        long talkBytes;
    }

    private static final Object LOCK = new Object();
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-cameras");
        t.setDaemon(true);
        return t;
    });
    private static String settingsPath = System.getProperty("stubs.cameras");
    private static List<Camera> cameras;
    private static int fps = 20;
    private static int nextSid = 0, nextHandle = 0;
    private static final Set<Integer> reservedSids = new HashSet<Integer>();
    private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static final Map<Integer, Chan> chans = new HashMap<Integer, Chan>();

    static final class Session {
        final int sid;
        Camera cam;
        int closed; // 0 open, else the AV error its channels answer
        final Map<Integer, Chan> chans = new HashMap<Integer, Chan>();
        final Map<Integer, Replay> pendingReplay = new HashMap<Integer, Replay>();
        final Set<Integer> pendingTalk = new HashSet<Integer>();

        Session(int sid, Camera cam) {
            this.sid = sid;
            this.cam = cam;
        }
    }

    static final class Chan {
        final int handle, iotcCh;
        final Session s;
        final boolean talk;
        volatile int closed;
        final LinkedBlockingDeque<Object[]> ioctrl = new LinkedBlockingDeque<Object[]>(); // {type, body}
        final LinkedBlockingDeque<byte[][]> video = new LinkedBlockingDeque<byte[][]>(); // {data, info}
        final LinkedBlockingDeque<byte[][]> audio = new LinkedBlockingDeque<byte[][]>();
        ScheduledFuture<?> live;
        Replay replay;

        Chan(int handle, Session s, int iotcCh, boolean talk) {
            this.handle = handle;
            this.s = s;
            this.iotcCh = iotcCh;
            this.talk = talk;
        }
    }

    static final class Replay {
        final Session s;
        final int channel;
        final long dayEpoch; // the day's midnight, wall clock read as UTC seconds
        final List<int[]> segs; // {start sec, end sec}
        int seg, seq;
        long posMs; // ms after midnight
        boolean paused, needI = true, stopped;
        Chan chan;
        ScheduledFuture<?> future;

        Replay(Session s, int channel, long dayEpoch, List<int[]> segs) {
            this.s = s;
            this.channel = channel;
            this.dayEpoch = dayEpoch;
            this.segs = segs;
        }
    }

    private StubCameras() {
    }

    // ---------------------------------------------------------------- test API

    /** Test: every camera back to the settings file; what the cameras received is cleared. */
    public static void reset() {
        synchronized (LOCK) {
            cameras = null;
            for (Session s : new ArrayList<Session>(sessions.values())) {
                Camera c = find(s.cam.uid);
                if (c == null || !c.online)
                    closeRemote(s, AV_ER_REMOTE_TIMEOUT_DISCONNECT);
                else
                    s.cam = c;
            }
        }
    }

    /** Test: use another settings file (null: the default); every session is closed. */
    public static void load(String path) {
        synchronized (LOCK) {
            settingsPath = path;
            cameras = null;
            for (Session s : new ArrayList<Session>(sessions.values()))
                closeRemote(s, AV_ER_SESSION_CLOSE_BY_REMOTE);
        }
    }

    /** Test: puts a camera on or off line; off line closes its sessions. */
    public static void setOnline(String uid, boolean online) {
        synchronized (LOCK) {
            Camera c = find(uid);
            if (c == null)
                throw new IllegalArgumentException("no camera " + uid);
            c.online = online;
            if (!online)
                for (Session s : new ArrayList<Session>(sessions.values()))
                    if (s.cam == c)
                        closeRemote(s, AV_ER_REMOTE_TIMEOUT_DISCONNECT);
        }
    }

    /** Test: the PTZ commands the camera received, each {channel, control, speed, point}. */
    public static List<int[]> ptzCommands(String uid) {
        synchronized (LOCK) {
            Camera c = find(uid);
            return c == null ? Collections.<int[]>emptyList() : new ArrayList<int[]>(c.ptzLog);
        }
    }

    /** Test: bytes of talk audio the camera received. */
    public static long talkBytes(String uid) {
        synchronized (LOCK) {
            Camera c = find(uid);
            return c == null ? 0 : c.talkBytes;
        }
    }

    /** Test: streams (live and replay) the camera sends now. */
    public static int streams(String uid) {
        synchronized (LOCK) {
            int n = 0;
            for (Chan ch : chans.values())
                if ((ch.live != null || ch.replay != null && !ch.replay.stopped) && ch.s.cam.uid.equals(uid))
                    n++;
            return n;
        }
    }

    /** The camera of that UID (its settings and state), or null. */
    public static Camera camera(String uid) {
        synchronized (LOCK) {
            return find(uid);
        }
    }

    /** All cameras of the settings file. */
    public static List<Camera> cameras() {
        synchronized (LOCK) {
            return new ArrayList<Camera>(list());
        }
    }

    // ---------------------------------------------------------------- settings

    private static List<Camera> list() {
        if (cameras == null)
            cameras = parse(readSettings());
        return cameras;
    }

    private static Camera find(String uid) {
        for (Camera c : list())
            if (c.uid.equals(uid))
                return c;
        return null;
    }

    private static String readSettings() {
        try {
            InputStream is = settingsPath != null ? new FileInputStream(settingsPath)
                    : StubCameras.class.getResourceAsStream("/cameras.json");
            if (is == null)
                throw new IOException("cameras.json not on the class path");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) > 0;)
                os.write(b, 0, n);
            is.close();
            return os.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("stand-in camera settings: " + e.getMessage(), e);
        }
    }

    private static List<Camera> parse(String text) {
        List<Camera> list = new ArrayList<Camera>();
        try {
            JSONObject root = new JSONObject(text);
            fps = Math.max(1, Math.min(50, root.optInt("fps", 20)));
            JSONArray arr = root.getJSONArray("cameras");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Camera c = new Camera();
                c.uid = o.getString("uid");
                c.user = o.optString("user", "admin");
                c.password = o.optString("password", "");
                c.name = o.optString("name", c.uid);
                c.channels = Math.max(1, o.optInt("channels", 1));
                c.audioIn = o.optBoolean("audioIn");
                c.audioOut = o.optBoolean("audioOut");
                c.ptz = o.optBoolean("ptz");
                c.devType = o.optInt("devType", 0);
                c.online = o.optBoolean("online", true);
                c.odm = o.optInt("odm", 0);
                c.maxSessions = o.optInt("maxSessions", 8);
                JSONObject lan = o.optJSONObject("lan");
                if (lan != null) {
                    c.lanType = lan.optInt("type", 1);
                    c.version = lan.optString("version", "");
                    c.address = lan.optString("address", "");
                    c.onLan = lan.optBoolean("onLan");
                    c.onCable = lan.optBoolean("onCable");
                }
                JSONArray recs = o.optJSONArray("recordings");
                for (int r = 0; recs != null && r < recs.length(); r++) {
                    JSONObject rec = recs.getJSONObject(r);
                    c.recordings.add(new Object[]{rec.get("day").toString(),
                            LocalTime.parse(rec.getString("start")).toSecondOfDay(),
                            LocalTime.parse(rec.getString("end")).toSecondOfDay(), rec.optBoolean("alarm")});
                }
                list.add(c);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in camera settings: " + e.getMessage(), e);
        }
        return list;
    }

    /** The camera's recordings on that day, sorted, each {start sec, end sec, alarm 0/1}. */
    private static List<int[]> recordingsOn(Camera c, LocalDate day) {
        List<int[]> segs = new ArrayList<int[]>();
        for (Object[] r : c.recordings) {
            String spec = (String) r[0];
            boolean match;
            if (spec.equals("*"))
                match = true;
            else if (spec.matches("-?\\d+"))
                match = LocalDate.now().plusDays(Integer.parseInt(spec)).equals(day);
            else
                match = LocalDate.parse(spec).equals(day);
            if (match)
                segs.add(new int[]{(Integer) r[1], (Integer) r[2], ((Boolean) r[3]) ? 1 : 0});
        }
        Collections.sort(segs, (a, b) -> a[0] - b[0]);
        return segs;
    }

    // ---------------------------------------------------------------- IOTC

    static int getSessionId() {
        synchronized (LOCK) {
            int sid = nextSid++;
            reservedSids.add(sid);
            return sid;
        }
    }

    static int connect(String uid, int sid) {
        synchronized (LOCK) {
            if (!reservedSids.remove(sid))
                return IOTC_ER_INVALID_SID;
            Camera c = find(uid);
            if (c == null)
                return IOTC_ER_UNLICENSE;
            if (!c.online)
                return IOTC_ER_DEVICE_OFFLINE;
            int n = 0;
            for (Session s : sessions.values())
                if (s.cam == c)
                    n++;
            if (n >= c.maxSessions)
                return IOTC_ER_DEVICE_EXCEED_MAX_SESSION;
            sessions.put(sid, new Session(sid, c));
            return sid;
        }
    }

    static void closeSession(int sid) {
        synchronized (LOCK) {
            Session s = sessions.remove(sid);
            if (s == null)
                return;
            for (Chan ch : new ArrayList<Chan>(s.chans.values()))
                stopChan(ch);
        }
    }

    static int checkSession(int sid, St_SInfoEx info) {
        synchronized (LOCK) {
            Session s = sessions.get(sid);
            if (s == null)
                return IOTC_ER_INVALID_SID;
            if (s.closed != 0)
                return IOTC_ER_REMOTE_TIMEOUT_DISCONNECTED;
            // Unlike the real SDK, which reports the details of the actual connection, this stub
            // fills in fixed values: port 32761, NAT type 3 on both sides, relay type 0, a
            // constant version, and the configured address as both the LAN and the WAN address.
            if (info != null) {
                info.Mode = (byte) (s.cam.onLan ? 2 : 0);
                info.RemoteIP = java.util.Arrays.copyOf(s.cam.address == null ? new byte[0] : s.cam.address.getBytes(), 47);
                info.RemotePort = 32761;
                info.RemoteWANIP = info.RemoteIP.clone();
                info.RemoteWANPort = 32761;
                info.LocalNatType = 3;
                info.RemoteNatType = 3;
                info.RelayType = 0;
                info.IOTCVersion = 0x01020304;
            }
            return 0;
        }
    }

    static int freeChannel(int sid) {
        synchronized (LOCK) {
            Session s = sessions.get(sid);
            if (s == null)
                return IOTC_ER_INVALID_SID;
            return freeChannel(s);
        }
    }

    private static int freeChannel(Session s) {
        for (int ch = 1; ch < 32; ch++)
            if (!s.chans.containsKey(ch) && !s.pendingReplay.containsKey(ch) && !s.pendingTalk.contains(ch))
                return ch;
        return -1;
    }

    /** The camera drops the session: its channels answer code. */
    private static void closeRemote(Session s, int code) {
        s.closed = code;
        for (Chan ch : s.chans.values()) {
            ch.closed = code;
            stopStreams(ch);
        }
        s.pendingReplay.clear();
        s.pendingTalk.clear();
    }

    // ---------------------------------------------------------------- AV channels

    static int clientStart(int sid, String user, String pass, int channel, int[] servType, boolean talk) {
        synchronized (LOCK) {
            Session s = sessions.get(sid);
            if (s == null)
                return AV_ER_INVALID_SID;
            if (s.closed != 0)
                return s.closed;
            if (!talk && !(s.cam.user.equals(user) && s.cam.password.equals(pass)))
                return AV_ER_WRONG_VIACCOUNT;
            Chan ch = new Chan(nextHandle++, s, channel, talk);
            chans.put(ch.handle, ch);
            s.chans.put(channel, ch);
            if (servType != null && servType.length > 0)
                servType[0] = 0;
            Replay r = talk ? null : s.pendingReplay.remove(channel);
            if (r != null) {
                r.chan = ch;
                ch.replay = r;
                final Replay rp = r;
                r.future = EXEC.scheduleAtFixedRate(() -> replayTick(rp), 0, 1000 / fps, TimeUnit.MILLISECONDS);
            }
            return ch.handle;
        }
    }

    /** avServStart3: waits for the camera to connect to the talk channel it was told (848). */
    static int servStart(int sid, int channel, int timeoutSec) {
        long end = System.currentTimeMillis() + Math.max(1, timeoutSec) * 1000L;
        while (true) {
            synchronized (LOCK) {
                Session s = sessions.get(sid);
                if (s == null)
                    return AV_ER_INVALID_SID;
                if (s.closed != 0)
                    return s.closed;
                if (s.pendingTalk.remove(channel))
                    return clientStart(sid, null, null, channel, null, true);
            }
            if (System.currentTimeMillis() >= end)
                return AV_ER_TIMEOUT;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return AV_ER_TIMEOUT;
            }
        }
    }

    static int stop(int handle) {
        synchronized (LOCK) {
            Chan ch = chans.get(handle);
            if (ch == null)
                return AV_ER_INVALID_SID;
            stopChan(ch);
            return 0;
        }
    }

    private static void stopChan(Chan ch) {
        stopStreams(ch);
        ch.closed = AV_ER_INVALID_SID;
        chans.remove(ch.handle);
        if (ch.s.chans.get(ch.iotcCh) == ch)
            ch.s.chans.remove(ch.iotcCh);
    }

    private static void stopStreams(Chan ch) {
        if (ch.live != null) {
            ch.live.cancel(false);
            ch.live = null;
        }
        if (ch.replay != null) {
            stopReplay(ch.replay);
            ch.replay = null;
        }
    }

    private static void stopReplay(Replay r) {
        r.stopped = true;
        if (r.future != null)
            r.future.cancel(false);
    }

    /** The open channel of the handle, or null with err[0] set. */
    private static Chan open(int handle, int[] err) {
        Chan ch = chans.get(handle);
        if (ch == null) {
            err[0] = AV_ER_INVALID_SID;
            return null;
        }
        if (ch.closed != 0) {
            err[0] = ch.closed;
            return null;
        }
        return ch;
    }

    static int cleanBuf(int handle) {
        synchronized (LOCK) {
            int[] err = new int[1];
            Chan ch = open(handle, err);
            if (ch == null)
                return err[0];
            ch.video.clear();
            ch.audio.clear();
            return 0;
        }
    }

    static int recvFrame(int handle, boolean video, byte[] buf, int bufSize, int[] size, byte[] info, int infoSize,
                         int[] infoLen, int[] frameIdx) {
        byte[][] f;
        synchronized (LOCK) {
            int[] err = new int[1];
            Chan ch = open(handle, err);
            if (ch == null)
                return err[0];
            f = (video ? ch.video : ch.audio).poll();
        }
        if (f == null)
            return AV_ER_DATA_NOREADY;
        System.arraycopy(f[1], 0, info, 0, Math.min(infoSize, f[1].length));
        if (infoLen != null)
            infoLen[0] = f[1].length;
        if (size != null)
            size[0] = f[0].length;
        if (frameIdx != null)
            frameIdx[0] = ByteBuffer.wrap(f[0], 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (f[0].length > bufSize)
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        System.arraycopy(f[0], 0, buf, 0, f[0].length);
        return f[0].length;
    }

    static int recvIOCtrl(int handle, int[] type, byte[] buf, int max, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        LinkedBlockingDeque<Object[]> q;
        synchronized (LOCK) {
            int[] err = new int[1];
            Chan ch = open(handle, err);
            if (ch == null)
                return err[0];
            q = ch.ioctrl;
        }
        while (true) {
            Object[] m;
            try {
                m = q.poll(Math.max(0, Math.min(20, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AV_ER_TIMEOUT;
            }
            if (m != null) {
                byte[] body = (byte[]) m[1];
                if (body.length > max)
                    return AV_ER_BUFPARA_MAXSIZE_INSUFF;
                type[0] = (Integer) m[0];
                System.arraycopy(body, 0, buf, 0, body.length);
                return body.length;
            }
            synchronized (LOCK) {
                int[] err = new int[1];
                if (open(handle, err) == null)
                    return err[0];
            }
            if (System.currentTimeMillis() >= end)
                return AV_ER_TIMEOUT;
        }
    }

    static int sendAudio(int handle, int len) {
        synchronized (LOCK) {
            int[] err = new int[1];
            Chan ch = open(handle, err);
            if (ch == null)
                return err[0];
            if (!ch.talk)
                return AV_ER_INVALID_SID;
            // Only the length is counted: the audio bytes are dropped, whereas the real SDK's
            // avSendAudioData sends them to the camera.
            ch.s.cam.talkBytes += len;
            return 0;
        }
    }

    // ---------------------------------------------------------------- the camera's protocol

    static int sendIOCtrl(int handle, int type, byte[] data, int len) {
        synchronized (LOCK) {
            int[] err = new int[1];
            Chan ch = open(handle, err);
            if (ch == null)
                return err[0];
            byte[] body = java.util.Arrays.copyOf(data == null ? new byte[0] : data, Math.max(0, len));
            ByteBuffer b = ByteBuffer.wrap(java.util.Arrays.copyOf(body, Math.max(len, 32))).order(ByteOrder.LITTLE_ENDIAN);
            Camera c = ch.s.cam;
            switch (type) {
                case 2176: // capacity
                    answer(ch, 2177, le(32).putInt(c.odm).putInt(c.devType).putInt(c.channels)
                            .put((byte) (c.audioIn ? 1 : 0)).put((byte) (c.audioOut ? 1 : 0)).put((byte) (c.ptz ? 1 : 0))
                            .put((byte) 0).array());
                    break;
                case 2192: // heartbeat
                    answer(ch, 2193, body);
                    break;
                case 511: { // live frames for a channel on this port
                    int channel = b.getInt(0);
                    if (channel < 0 || channel >= c.channels)
                        break;
                    if (ch.live != null)
                        ch.live.cancel(false);
                    final Chan port = ch;
                    final int stream = b.get(4), cam = channel;
                    final int[] seq = {0};
                    ch.live = EXEC.scheduleAtFixedRate(() -> liveTick(port, cam, stream, seq), 0, 1000 / fps,
                            TimeUnit.MILLISECONDS);
                    break;
                }
                case 767: // stop them
                    if (ch.live != null) {
                        ch.live.cancel(false);
                        ch.live = null;
                    }
                    break;
                case 800: // stream quality
                    answer(ch, 801, le(4).putInt(0).array());
                    break;
                case 4097: // PTZ
                    if (c.ptz)
                        c.ptzLog.add(new int[]{b.get(5), b.get(0), b.get(1), b.get(2)});
                    break;
                case 792:
                    searchRecords(ch, b);
                    break;
                case 794:
                    replayControl(ch, b);
                    break;
                case 848: // talk: the camera connects to the channel named
                    if (c.audioOut)
                        ch.s.pendingTalk.add(b.getInt(0));
                    break;
                case 849:
                    ch.s.pendingTalk.remove(b.getInt(0));
                    break;
                default:
                    setting(ch, type, body);
                    break;
            }
            return 0;
        }
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An answer reaches the app a few ms later, in order. */
    private static void answer(final Chan ch, final int type, final byte[] body) {
        EXEC.schedule(() -> ch.ioctrl.add(new Object[]{type, body}), 5, TimeUnit.MILLISECONDS);
    }

    private static void setting(Chan ch, int type, byte[] body) {
        Camera c = ch.s.cam;
        for (int[] p : SETTING_PAIRS) {
            if (type == p[0]) {
                c.settings.put(p[0], body);
                answer(ch, type + 1, le(4).putInt(0).array());
                return;
            }
            if (type == p[1]) {
                byte[] v = c.settings.get(p[0]);
                answer(ch, type + 1, v != null ? v : body);
                return;
            }
        }
        for (int code : SETTING_COMMANDS)
            if (type == code)
                answer(ch, type + 1, le(4).putInt(0).array());
    }

    private static LocalDate date(ByteBuffer b, int off) {
        return LocalDate.of(b.getShort(off), b.get(off + 2), b.get(off + 3));
    }

    private static int secOfDay(ByteBuffer b, int off) {
        return b.get(off + 5) * 3600 + b.get(off + 6) * 60 + b.get(off + 7);
    }

    private static void putTime(ByteBuffer b, LocalDate d, int sec) {
        b.putShort((short) d.getYear()).put((byte) d.getMonthValue()).put((byte) d.getDayOfMonth())
                .put((byte) (d.getDayOfWeek().getValue() % 7)).put((byte) (sec / 3600)).put((byte) (sec / 60 % 60))
                .put((byte) (sec % 60));
    }

    /** 792 -> 793: the day's recordings between the two times, up to 50 per body, endflag on the last. */
    private static void searchRecords(Chan ch, ByteBuffer req) {
        int channel = req.getInt(0);
        LocalDate day;
        try {
            day = date(req, 4);
        } catch (RuntimeException e) {
            day = null;
        }
        int from = secOfDay(req, 4), to = secOfDay(req, 12), event = req.get(20);
        List<int[]> found = new ArrayList<int[]>();
        if (day != null && channel >= 0 && channel < ch.s.cam.channels)
            for (int[] r : recordingsOn(ch.s.cam, day))
                if (r[1] > from && r[0] <= to && (event == 0 || r[2] == 1))
                    found.add(r);
        int bodies = Math.max(1, (found.size() + 49) / 50);
        for (int i = 0; i < bodies; i++) {
            List<int[]> part = found.subList(i * 50, Math.min(found.size(), i * 50 + 50));
            ByteBuffer b = le(12 + 20 * part.size()).putInt(channel).putInt(found.size()).put((byte) i)
                    .put((byte) (i == bodies - 1 ? 1 : 0)).put((byte) part.size()).put((byte) 0);
            for (int[] r : part) {
                putTime(b, day, r[0]);
                putTime(b, day, r[1]);
                b.put((byte) r[2]).put((byte) 0).putShort((short) 0);
            }
            answer(ch, 793, b.array());
        }
    }

    private static Replay findReplay(Session s, int channel) {
        for (Chan c : s.chans.values())
            if (c.replay != null && c.replay.channel == channel && !c.replay.stopped)
                return c.replay;
        for (Replay r : s.pendingReplay.values())
            if (r.channel == channel)
                return r;
        return null;
    }

    /** Places r at sec (in a gap: the next recording); false when no recording is left. */
    private static boolean position(Replay r, int sec) {
        for (int i = 0; i < r.segs.size(); i++) {
            int[] seg = r.segs.get(i);
            if (sec < seg[1]) {
                r.seg = i;
                r.posMs = Math.max(sec, seg[0]) * 1000L;
                r.needI = true;
                return true;
            }
        }
        return false;
    }

    /** 794: 16 start (answered 795 with the replay channel), 0 pause/resume, 6 seek, 1 stop. */
    private static void replayControl(Chan ch, ByteBuffer b) {
        Session s = ch.s;
        int channel = b.getInt(0), command = b.getInt(4), param = b.getInt(8);
        Replay r = findReplay(s, channel);
        switch (command) {
            case 16: {
                if (r != null)
                    endReplay(r, false);
                LocalDate day;
                try {
                    day = date(b, 12);
                } catch (RuntimeException e) {
                    day = null;
                }
                Replay n = day == null || channel < 0 || channel >= s.cam.channels ? null
                        : new Replay(s, channel, day.atStartOfDay().toEpochSecond(ZoneOffset.UTC), recordingsOn(s.cam, day));
                int iotc = freeChannel(s);
                if (n == null || iotc < 0 || !position(n, secOfDay(b, 12))) {
                    answer(ch, 795, le(12).putInt(16).putInt(-1).array());
                    break;
                }
                s.pendingReplay.put(iotc, n);
                answer(ch, 795, le(12).putInt(16).putInt(iotc).array());
                break;
            }
            case 0:
                if (r != null)
                    r.paused = param == 1;
                break;
            case 6:
                if (r != null) {
                    r.paused = false;
                    if (!position(r, secOfDay(b, 12)))
                        endReplay(r, true);
                }
                break;
            case 1:
                if (r != null)
                    endReplay(r, false);
                break;
        }
    }

    private static void endReplay(Replay r, boolean tell) {
        stopReplay(r);
        r.s.pendingReplay.values().remove(r);
        if (tell && r.chan != null)
            answer(r.chan, 795, le(12).putInt(7).putInt(0).array());
    }

    private static void replayTick(Replay r) {
        synchronized (LOCK) {
            if (r.stopped || r.paused || r.chan == null || r.chan.closed != 0)
                return;
            if (r.posMs >= r.segs.get(r.seg)[1] * 1000L) {
                if (r.seg + 1 >= r.segs.size()) {
                    endReplay(r, true);
                    return;
                }
                r.seg++;
                r.posMs = r.segs.get(r.seg)[0] * 1000L;
                r.needI = true;
            }
            long utcMs = r.dayEpoch * 1000 + r.posMs;
            boolean iframe = r.needI || r.seq % fps == 0;
            if (r.needI)
                r.seq = 0;
            r.needI = false;
            push(r.chan, r.s.cam, r.channel, 0, r.seq++, iframe, (int) utcMs, (int) (utcMs / 1000));
            r.posMs += 1000 / fps;
        }
    }

    private static void liveTick(Chan port, int channel, int stream, int[] seq) {
        synchronized (LOCK) {
            if (port.closed != 0 || port.live == null)
                return;
            long now = System.currentTimeMillis();
            long wall = now + java.util.TimeZone.getDefault().getOffset(now);
            push(port, port.s.cam, channel, stream, seq[0], seq[0] % fps == 0, (int) now, (int) (wall / 1000));
            seq[0]++;
        }
    }

    /** One video frame, and its audio when the camera has audio in. */
    private static void push(Chan ch, Camera c, int channel, int stream, int seq, boolean iframe, int ts, int utc) {
        // The frames are generated test patterns in the VSF1 layout described at the top of the
        // file, not encoded video from a real camera. Their size depends only on whether the frame
        // is a key frame: 1024 bytes for a key frame and 256 bytes otherwise, filled with the low
        // byte of the sequence number.
        int w = stream == 0 ? 1280 : 640, h = stream == 0 ? 720 : 360;
        int colour = 0xFF000000 | ((c.uid.hashCode() * 0x9E3779B1 + channel * 0x303030) & 0xFFFFFF);
        ByteBuffer v = le(iframe ? 1024 : 256).put("VSF1".getBytes()).putShort((short) w).putShort((short) h).putInt(seq)
                .putInt(colour);
        while (v.hasRemaining())
            v.put((byte) seq);
        offer(ch.video, new byte[][]{v.array(), info(78, iframe ? 1 : 0, channel, ts, utc)});
        if (c.audioIn) {
            byte[] pcm = new byte[8000 / fps];
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = (byte) (0xD5 ^ (i % 16 < 8 ? 0x10 : 0));
            offer(ch.audio, new byte[][]{pcm, info(138, 2, channel, ts, utc)});
        }
    }

    private static byte[] info(int codec, int flags, int channel, int ts, int utc) {
        return le(24).putShort((short) codec).put((byte) flags).put((byte) channel).put((byte) 1).put(new byte[3])
                .putInt(0).putInt(ts).putInt(utc).putInt(0).array();
    }

    /** Keeps about two seconds; the oldest frames are dropped when the app does not read. */
    private static void offer(LinkedBlockingDeque<byte[][]> q, byte[][] f) {
        while (q.size() >= 2 * fps)
            q.poll();
        q.add(f);
    }
}
