package com.vs98.tsclient.manager;

/**
 * Keeps the preview screen's PTZ listener: the PTZ panels (PTZview's presets, zoom, focus and
 * aperture, PTZDirePanel's direction pad) send their commands through it to the selected window's
 * camera.
 */
public class WndManager {

    public interface PtzListener {
        /**
         * @param action PTZ command code (directions 0..8, 12..17 aperture/zoom/focus, 33 set and
         *               35 call a preset; 0 stops)
         * @param param1 speed, or the preset number for 33 and 35
         * @param param2 extra value, only logged
         */
        void sendPtzCommand(int action, int param1, int param2);
    }

    private PtzListener ptzListener;

    public void setPtzListener(PtzListener ptzListener) {
        this.ptzListener = ptzListener;
    }
}
