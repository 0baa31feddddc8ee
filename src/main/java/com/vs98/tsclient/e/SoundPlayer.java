/*
 * Plays a raw resource once, giving each call its own MediaPlayer, which is freed when playback
 * completes.
 */
package com.vs98.tsclient.e;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a short raw sound (shutter, record start and stop) once.
 */
public class SoundPlayer {

    public static void playResource(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        // create returns null when the resource can't be prepared, and the sound is then skipped.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
