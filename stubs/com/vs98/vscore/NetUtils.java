/*
 * Stand-in for the LAN part of the vendor's native vscore library (com.vs98.vscore.NetUtils, served
 * nowhere): the LAN search and the Wi-Fi hand-over over the cable, answered by the stand-in cameras
 * of com.tutk.IOTC.StubCameras (the "lan" part of each camera in the settings file).
 */
package com.vs98.vscore;

import com.tutk.IOTC.StubCameras;

import java.util.HashSet;
import java.util.Set;

public class NetUtils {
    private static final int ANSWER_MS = 100; // how long the cameras take to answer
    private static volatile boolean searching;

    public interface CBScanEvent {
        void onEvent(String cid, String dev_name, int dev_type, String ver_t, String local_addr, int is_wifi, int onLine);
    }

    /**
     * Searches the LAN for timeout ms (or until lanSearchStop), reporting each camera on the LAN
     * once as it answers. Returns the number of cameras found.
     */
    public static int lanSearchStart(int timeout, CBScanEvent cb) {
        searching = true;
        Set<String> found = new HashSet<String>();
        long end = System.currentTimeMillis() + timeout;
        while (searching && System.currentTimeMillis() < end) {
            if (!sleep(Math.min(ANSWER_MS, Math.max(1, end - System.currentTimeMillis()))) || !searching)
                break;
            for (StubCameras.Camera c : StubCameras.cameras()) {
                if (c.onLan && found.add(c.uid) && cb != null)
                    cb.onEvent(c.uid, c.name, c.lanType, c.version, c.address, 1, c.online ? 1 : 0);
            }
        }
        searching = false;
        return found.size();
    }

    public static void lanSearchStop() {
        searching = false;
    }

    /**
     * Hands the Wi-Fi to the cameras on the cable, which then join the LAN over Wi-Fi. Returns how
     * many took it, or -1 when no camera answers (after min(timeout, 1 s)).
     */
    public static int lanSetWifiParam(int timeout, String ssid, String password) {
        long end = System.currentTimeMillis() + Math.min(timeout, 1000);
        sleep(Math.min(ANSWER_MS, timeout));
        int n = 0;
        for (StubCameras.Camera c : StubCameras.cameras()) {
            if (c.onCable) {
                c.wifiSsid = ssid;
                c.wifiPassword = password;
                c.onCable = false;
                c.onLan = true;
                n++;
            }
        }
        if (n > 0)
            return n;
        sleep(Math.max(0, end - System.currentTimeMillis()));
        return -1;
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
