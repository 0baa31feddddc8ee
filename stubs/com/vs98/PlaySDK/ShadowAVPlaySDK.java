/*
 * Stand-in for libvsplaysdk, the vendor's native decoder/recorder behind AVPlaySDK (served nowhere):
 * a Robolectric shadow of AVPlaySDK's native methods, registered with "shadows=" in
 * src/test/resources/robolectric.properties. It keeps a player per port:
 * - frames in (PlayerInputData) are "decoded" from the stand-in cameras' payload (little-endian
 *   "VSF1", width short, height short, frame number int, colour int, filler); a P-frame needs an
 *   I-frame before it; each decoded frame reports its size through AVPlaySDK.bmpCallBack while playing;
 * - PlayerCaptureIamge writes the current frame as a JPEG (PNG when the name ends .png);
 * - PlayerStartRecord/StopRecord write the frames, from the first I-frame on, to a file of this format
 *   (big-endian): "VSRC", int version 1, then per frame: int ms from the first frame, byte type
 *   (1 audio, 2 I-frame, 3 P-frame), int length, the bytes;
 * - PlayerOpenFile plays such a file by its times, in seconds (total, current, seek, pause, over);
 * - in stream mode PlayerGetCurrentTime is the high 32 bits of the last frame's timestamp (replay UTC);
 * - AudioCaptureStart delivers 40 ms buffers of a tone through audioCaptureCallBack until AudioCaptureStop.
 * Static methods for tests: decodedFrames, videoSize, volume, capturing.
 */
package com.vs98.PlaySDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shadows AVPlaySDK's native methods with plain Java state: each port maps to a Player in a static
 * map, most reads and writes of that state take the class lock, and AVPlaySDK's static callbacks
 * are reached by reflection after the lock is released. File playback and audio capture each run
 * on a daemon thread that keeps going only while it is still the thread stored on its Player or in
 * captureThread, so stopping clears that reference (AudioCaptureStop also interrupts the thread
 * and waits up to a second). Callbacks are skipped until native_setup has stored a non-null
 * object.
 */
@Implements(AVPlaySDK.class)
public class ShadowAVPlaySDK {
    private static final int OK = 0, ERR = -1, ERR_PORT = -2, ERR_DECODE = -3;
    private static final int FT_AUDIO = 1, FT_IFRAME = 2;
    private static final Map<Long, Player> players = new HashMap<Long, Player>();
    private static long nextPort = 1;
    private static Object weakThis;
    private static volatile Thread captureThread;

    static final class Player {
        int mode, state = AVPlaySDK.QFPS_Playing, volume = 100, videoCodec, audioCodec;
        boolean playing, haveRef;
        long index, lastPts, lastInputAt;
        int width, height, seq, colour, decoded;
        DataOutputStream rec;
        long recBase = -1;
        List<Object[]> frames; // file mode: {ms, type, data}
        int totalMs, posMs, clockPosMs, next;
        long clockBase;
        boolean over;
        Thread thread;
    }

    // ------------------------------------------------------------ test API

    /** Test: video frames decoded on the port. */
    public static synchronized int decodedFrames(long port) {
        Player p = players.get(port);
        return p == null ? 0 : p.decoded;
    }

    /** Test: {width, height} of the port's last decoded frame, or null. */
    public static synchronized int[] videoSize(long port) {
        Player p = players.get(port);
        return p == null || p.decoded == 0 ? null : new int[]{p.width, p.height};
    }

    /** Test: the port's volume (PlayerSetVolume). */
    public static synchronized int volume(long port) {
        Player p = players.get(port);
        return p == null ? -1 : p.volume;
    }

    /** Test: whether audio capture runs. */
    public static boolean capturing() {
        return captureThread != null;
    }

    // ------------------------------------------------------------ set-up

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected int native_setup(Object weak_this) {
        weakThis = weak_this;
        return OK;
    }

    @Implementation
    protected void native_release() {
        for (Long port : new ArrayList<Long>(players.keySet()))
            PlayerDestroy(port);
    }

    @Implementation
    protected void native_finalize() {
    }

    // ------------------------------------------------------------ players

    @Implementation
    protected long PlayerCreate() {
        synchronized (ShadowAVPlaySDK.class) {
            long port = nextPort++;
            players.put(port, new Player());
            return port;
        }
    }

    @Implementation
    protected int PlayerDestroy(long iPort) {
        Player p;
        synchronized (ShadowAVPlaySDK.class) {
            p = players.remove(iPort);
            if (p == null)
                return ERR_PORT;
            p.playing = false;
            p.thread = null;
        }
        closeRecord(p);
        return OK;
    }

    private static synchronized Player get(long port) {
        return players.get(port);
    }

    @Implementation
    protected int PlayerSetPlayMode(long iPort, int iPlayMode) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        synchronized (ShadowAVPlaySDK.class) {
            p.mode = iPlayMode;
        }
        return OK;
    }

    @Implementation
    protected int PlayerVideoInit(long iPort, int dwVideoCode, int iMaxSize) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        p.videoCodec = dwVideoCode;
        return OK;
    }

    @Implementation
    protected int PlayerAudioInit(long iPort, int dwAudioCode, int iChannelNum, int iByteWidth, int iSamples) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        p.audioCodec = dwAudioCode;
        return OK;
    }

    @Implementation
    protected int PlayerSetVolume(long iPort, int iVolume) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        p.volume = Math.max(0, Math.min(100, iVolume));
        return OK;
    }

    @Implementation
    protected int PlayerPlay(long iPort, long qwIndex) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            p.index = qwIndex;
            p.playing = true;
            p.state = AVPlaySDK.QFPS_Playing;
            if (p.frames != null)
                startClock(p);
            return OK;
        }
    }

    @Implementation
    protected int PlayerStop(long iPort) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            p.playing = false;
            p.thread = null;
            return OK;
        }
    }

    @Implementation
    protected int PlayerSetPlayState(long iPort, int iPlayState) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.frames != null) {
                p.clockPosMs = p.posMs;
                p.clockBase = System.currentTimeMillis();
            }
            p.state = iPlayState;
            return OK;
        }
    }

    @Implementation
    protected int PlayerClearBuffer(long iPort) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.frames == null)
                p.haveRef = false; // the next frame must be an I-frame
            return OK;
        }
    }

    @Implementation
    protected int PlayerUpdateImage(long iPort, int iWidth, int iHeight) {
        Player p = get(iPort);
        return p == null ? ERR_PORT : p.decoded > 0 ? OK : ERR;
    }

    @Implementation
    protected int PlayerInputData(long iPort, byte[] pbyData, int iLen, long qwPTS, int byFrameType) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        if (pbyData == null || iLen < 0 || iLen > pbyData.length)
            return ERR_DECODE;
        byte[] data = java.util.Arrays.copyOf(pbyData, iLen);
        synchronized (ShadowAVPlaySDK.class) {
            p.lastInputAt = System.currentTimeMillis();
            if (byFrameType != FT_AUDIO) {
                if (!decode(p, data, byFrameType))
                    return ERR_DECODE;
                p.lastPts = qwPTS;
            }
            if (p.rec != null) {
                if (p.recBase < 0 && byFrameType == FT_IFRAME)
                    p.recBase = qwPTS & 0xFFFFFFFFL;
                if (p.recBase >= 0)
                    writeFrame(p, (int) (((qwPTS & 0xFFFFFFFFL) - p.recBase) & 0xFFFFFFFFL), byFrameType, data);
            }
        }
        if (byFrameType != FT_AUDIO)
            report(p);
        return OK;
    }

    /** Reads the frame header; false for a frame that cannot be decoded. */
    private static boolean decode(Player p, byte[] data, int type) {
        if (data.length < 16 || data[0] != 'V' || data[1] != 'S' || data[2] != 'F' || data[3] != '1')
            return false;
        if (type != FT_IFRAME && !p.haveRef)
            return false;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        p.haveRef = true;
        p.width = b.getShort(4);
        p.height = b.getShort(6);
        p.seq = b.getInt(8);
        p.colour = b.getInt(12);
        p.decoded++;
        return true;
    }

    /** The decoded size goes to AVPlaySDK.bmpCallBack while the port plays. */
    private static void report(Player p) {
        int w, h;
        long index;
        synchronized (ShadowAVPlaySDK.class) {
            if (!p.playing || p.state == AVPlaySDK.QFPS_Pause || weakThis == null)
                return;
            w = p.width;
            h = p.height;
            index = p.index;
        }
        callBack("bmpCallBack", new Class<?>[]{Object.class, int.class, int.class, long.class}, weakThis, w, h, index);
    }

    private static void callBack(String name, Class<?>[] types, Object... args) {
        try {
            Method m = AVPlaySDK.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    @Implementation
    protected int PlayerCaptureIamge(long iPort, String acFileName) {
        int w, h, colour, seq;
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.decoded == 0 || acFileName == null)
                return ERR;
            w = p.width;
            h = p.height;
            colour = p.colour;
            seq = p.seq;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        int band = (seq * 8) % Math.max(1, w);
        for (int x = 0; x < w; x++)
            row[x] = x >= band && x < band + w / 10 ? 0xFFFFFF : colour;
        for (int y = 0; y < h; y++)
            img.setRGB(0, y, w, 1, row, 0, w);
        try {
            String fmt = acFileName.toLowerCase().endsWith(".png") ? "png" : "jpg";
            return javax.imageio.ImageIO.write(img, fmt, new File(acFileName)) ? OK : ERR;
        } catch (IOException e) {
            return ERR;
        }
    }

    // ------------------------------------------------------------ records

    @Implementation
    protected int PlayerStartRecord(long iPort, String acFileName) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.rec != null || acFileName == null)
                return ERR;
            try {
                p.rec = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(acFileName)));
                p.rec.writeBytes("VSRC");
                p.rec.writeInt(1);
                p.recBase = -1;
                return OK;
            } catch (IOException e) {
                p.rec = null;
                return ERR;
            }
        }
    }

    @Implementation
    protected int PlayerStopRecord(long iPort) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        return closeRecord(p) ? OK : ERR;
    }

    private static boolean closeRecord(Player p) {
        synchronized (ShadowAVPlaySDK.class) {
            if (p.rec == null)
                return false;
            try {
                p.rec.close();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                p.rec = null;
            }
        }
    }

    private static void writeFrame(Player p, int ms, int type, byte[] data) {
        try {
            p.rec.writeInt(ms);
            p.rec.writeByte(type);
            p.rec.writeInt(data.length);
            p.rec.write(data);
        } catch (IOException e) {
            closeRecord(p);
        }
    }

    @Implementation
    protected int PlayerOpenFile(long iPort, String acFileName) {
        List<Object[]> frames = new ArrayList<Object[]>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(acFileName))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!"VSRC".equals(new String(magic, "US-ASCII")) || in.readInt() != 1)
                return ERR;
            while (in.available() > 0) {
                int ms = in.readInt(), type = in.readByte(), len = in.readInt();
                byte[] data = new byte[len];
                in.readFully(data);
                frames.add(new Object[]{ms, type, data});
            }
        } catch (IOException | RuntimeException e) {
            return ERR;
        }
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            p.mode = AVPlaySDK.QF_PM_FILE_STREAM;
            p.frames = frames;
            p.totalMs = frames.isEmpty() ? 0 : (Integer) frames.get(frames.size() - 1)[0];
            p.posMs = 0;
            p.next = 0;
            p.over = false;
            return OK;
        }
    }

    @Implementation
    protected int PlayerGetTotalTime(long iPort) {
        Player p = get(iPort);
        if (p == null)
            return ERR_PORT;
        return p.frames == null ? 0 : Math.round(p.totalMs / 1000f);
    }

    @Implementation
    protected int PlayerGetCurrentTime(long iPort) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.frames != null)
                return p.over ? Math.round(p.totalMs / 1000f) : p.posMs / 1000;
            long utc = p.lastPts >>> 32;
            return (int) (utc != 0 ? utc : (p.lastPts & 0xFFFFFFFFL) / 1000);
        }
    }

    @Implementation
    protected int PlayerSeekTime(long iPort, int seekTime) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.frames == null)
                return ERR;
            p.posMs = Math.max(0, Math.min(p.totalMs, seekTime * 1000));
            p.next = 0;
            for (int i = 0; i < p.frames.size(); i++) { // decode from the I-frame before it
                Object[] f = p.frames.get(i);
                if ((Integer) f[0] > p.posMs)
                    break;
                if ((Integer) f[1] == FT_IFRAME)
                    p.next = i;
            }
            p.over = false;
            if (p.playing)
                startClock(p);
            return OK;
        }
    }

    @Implementation
    protected int PlayerIsOver(long iPort) {
        synchronized (ShadowAVPlaySDK.class) {
            Player p = players.get(iPort);
            if (p == null)
                return ERR_PORT;
            if (p.frames != null)
                return p.over ? 1 : 0;
            return System.currentTimeMillis() - p.lastInputAt > 500 ? 1 : 0; // nothing left to show
        }
    }

    /** (Re)starts file playback at posMs. */
    private static void startClock(final Player p) {
        p.clockPosMs = p.posMs;
        p.clockBase = System.currentTimeMillis();
        Thread t = new Thread(() -> playFile(p), "ShadowAVPlaySDK-file");
        t.setDaemon(true);
        p.thread = t;
        t.start();
    }

    private static void playFile(Player p) {
        while (true) {
            Object[] f = null;
            synchronized (ShadowAVPlaySDK.class) {
                if (!p.playing || p.thread != Thread.currentThread())
                    return;
                if (p.state != AVPlaySDK.QFPS_Pause) {
                    p.posMs = (int) Math.min(p.totalMs, p.clockPosMs + System.currentTimeMillis() - p.clockBase);
                    if (p.next >= p.frames.size()) {
                        p.over = true;
                        p.posMs = p.totalMs;
                        return;
                    }
                    if ((Integer) p.frames.get(p.next)[0] <= p.posMs)
                        f = p.frames.get(p.next++);
                }
            }
            if (f == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            } else if ((Integer) f[1] != FT_AUDIO) {
                boolean ok;
                synchronized (ShadowAVPlaySDK.class) {
                    ok = decode(p, (byte[]) f[2], (Integer) f[1]);
                }
                if (ok)
                    report(p);
            }
        }
    }

    // ------------------------------------------------------------ audio capture

    @Implementation
    protected int AudioCaptureStart(final int codec) {
        synchronized (ShadowAVPlaySDK.class) {
            if (captureThread != null)
                return OK;
            Thread t = new Thread(() -> capture(codec), "ShadowAVPlaySDK-capture");
            t.setDaemon(true);
            captureThread = t;
            t.start();
            return OK;
        }
    }

    @Implementation
    protected void AudioCaptureStop() {
        Thread t;
        synchronized (ShadowAVPlaySDK.class) {
            t = captureThread;
            captureThread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 40 ms buffers of a 440 Hz tone at 8 kHz: G.711 A-law, or 16-bit PCM for other codecs. */
    private static void capture(int codec) {
        boolean alaw = codec == AVPlaySDK.QF_CODEC_G711A;
        long n = 0;
        while (captureThread == Thread.currentThread()) {
            byte[] buf = new byte[alaw ? 320 : 640];
            for (int i = 0; i < 320; i++, n++) {
                int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
                if (alaw)
                    buf[i] = (byte) linearToAlaw(s);
                else {
                    buf[2 * i] = (byte) s;
                    buf[2 * i + 1] = (byte) (s >> 8);
                }
            }
            Object weak = weakThis;
            if (weak != null && captureThread == Thread.currentThread())
                callBack("audioCaptureCallBack", new Class<?>[]{Object.class, byte[].class, int.class}, weak, buf, buf.length);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /** ITU-T G.711 A-law of a 16-bit sample. */
    private static int linearToAlaw(int pcm) {
        int mask;
        pcm >>= 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > SEG_END[seg])
            seg++;
        if (seg >= 8)
            return 0x7F ^ mask;
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0xF : (pcm >> seg) & 0xF;
        return aval ^ mask;
    }
}
