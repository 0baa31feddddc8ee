/*
 * Stand-in for the TUTK AV API (com.tutk.IOTC.AVAPIs, a native library served nowhere): AV channels
 * on the sessions of IOTCAPIs, answered by the stand-in cameras of StubCameras. Errors as the SDK
 * gives them: -20009 wrong user or password, -20010 invalid channel, -20011 time-out, -20012 no data
 * yet, -20015 closed by the camera, -20016 the camera went away.
 */
package com.tutk.IOTC;

public class AVAPIs {

    public static int avInitialize(int maxChannels) {
        return maxChannels;
    }

    public static int avDeInitialize() {
        return 0;
    }

    /** Logs in on a channel of the session; the AV channel handle, or an error. */
    public static int avClientStart2(int sid, String user, String pass, int timeoutSec, int[] servType, int channel,
                                     int[] resend) {
        return StubCameras.clientStart(sid, user, pass, channel, servType, false);
    }

    public static int avClientStop(int avIndex) {
        return StubCameras.stop(avIndex);
    }

    /** Accepts the camera's connection on a channel (talk); the handle, or an error. */
    public static int avServStart3(int sid, String user, String pass, int timeoutSec, int servType, int channel,
                                   int[] resend) {
        return StubCameras.servStart(sid, channel, timeoutSec);
    }

    public static int avServStop(int avIndex) {
        return StubCameras.stop(avIndex);
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int len) {
        return StubCameras.sendIOCtrl(avIndex, type, data, len);
    }

    /** Waits up to timeoutMs for a message: its length, -20011 on time-out, or an error. */
    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        return StubCameras.recvIOCtrl(avIndex, type, buf, maxSize, timeoutMs);
    }

    /** The next video frame: its length, or -20012 when none has come yet. */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] actualSize, int[] expectedSize,
                                       byte[] info, int infoSize, int[] actualInfoSize, int[] frameIdx) {
        int ret = StubCameras.recvFrame(avIndex, true, buf, bufSize, actualSize, info, infoSize, actualInfoSize, frameIdx);
        if (expectedSize != null && actualSize != null)
            expectedSize[0] = actualSize[0];
        return ret;
    }

    /** The next audio frame: its length, or -20012 when none has come yet. */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] info, int infoSize, int[] actualInfoSize) {
        return StubCameras.recvFrame(avIndex, false, buf, bufSize, null, info, infoSize, actualInfoSize, null);
    }

    public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] info, int infoLen) {
        return StubCameras.sendAudio(avIndex, len);
    }

    public static int avClientCleanBuf(int avIndex) {
        return StubCameras.cleanBuf(avIndex);
    }

    public static int avClientCleanLocalBuf(int avIndex) {
        return StubCameras.cleanBuf(avIndex);
    }
}
