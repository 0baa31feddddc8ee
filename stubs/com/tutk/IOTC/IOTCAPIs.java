/*
 * Stand-in for the TUTK IOTC session API (com.tutk.IOTC.IOTCAPIs, a native library served nowhere):
 * the calls NetDevManager makes, answered by the stand-in cameras of StubCameras (settings:
 * system property "stubs.cameras" or stubs/cameras.json). Errors as the SDK gives them: -10 unknown
 * UID, -90 device off line, -48 too many sessions, -14 invalid session.
 */
package com.tutk.IOTC;

public class IOTCAPIs {

    public static int IOTC_Initialize2(int udpPort) {
        return 0;
    }

    public static int IOTC_DeInitialize() {
        return 0;
    }

    public static void IOTC_Setup_Session_Alive_Timeout(int timeoutSec) {
    }

    public static int IOTC_Setup_P2PConnection_Timeout(int timeoutMs) {
        return 0;
    }

    public static void IOTC_Setup_LANConnection_Timeout(int timeoutMs) {
    }

    /** A new session id to connect with. */
    public static int IOTC_Get_SessionID() {
        return StubCameras.getSessionId();
    }

    /** Connects the session to the camera of that UID; the session id, or an error. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return StubCameras.connect(uid, sid);
    }

    /** The stand-in connects at once, so there is no pending connection to stop. */
    public static void IOTC_Connect_Stop() {
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return 0;
    }

    public static int IOTC_Session_Close(int sid) {
        StubCameras.closeSession(sid);
        return 0;
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        return StubCameras.checkSession(sid, info);
    }

    /** A channel of the session that no AV channel uses. */
    public static int IOTC_Session_Get_Free_Channel(int sid) {
        return StubCameras.freeChannel(sid);
    }
}
