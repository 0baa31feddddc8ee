/*
 * Records a four-second clip through AVPlaySDK on a live port and stores its VideoModel row. It
 * then opens that clip from LocalVideokActivity's list and plays it in LocalPlayBackActivity or
 * PlayBackActivity. The tests check the play button's selected state, the "elapsed/total" status,
 * the seek bar, the volume and decoded frames reported by ShadowAVPlaySDK, and the player port
 * read from the GLView renderer. Player time runs in real time, so waitFor polls with sleeps. The
 * screen's progress timer runs on the main looper and moves only when tick() advances it. Every
 * test must call record() through tapInVideoList() before building a player screen from the
 * returned intent.
 */
package com.vs98.tsclient.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.gl2jni.GLView;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.ShadowAVPlaySDK;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.DateFormatter;
import com.vs98.tsclient.widget.LocalPlayBackActivity;
import com.vs98.tsclient.widget.LocalVideokActivity;
import com.vs98.tsclient.widget.PlayBackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A recorded video played from the local videos (and by PlayBackActivity). */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayBackTest {
    /**
     * Clip length: record() feeds SECONDS * 5 + 1 frames 200 ms apart, so its timestamps run from
     * 0 to 4000 ms.
     */
    private static final int SECONDS = 4;
    private Activity activity;

    /** 15:00 today (UTC), the start of the recording. */
    private static long afternoon() {
        return MediaFiles.noon(0) + 3 * 3600_000L;
    }

    /** Records SECONDS s of camera frames on a live port as AVPlayer does, and stores its row. */
    private static VideoModel record() throws Exception {
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        // Sets up a port in real-time stream mode, starts it with a callback that does nothing and
        // initialises H.264 video before recording starts.
        long port = sdk.PlayerCreate();
        sdk.PlayerSetPlayMode(port, AVPlaySDK.QF_PM_REALTIME_STREAM);
        sdk.PlayerPlayJ(port, (w, h) -> { });
        sdk.PlayerVideoInit(port, AVPlaySDK.QF_CODEC_H264, 0);
        long time = afternoon();
        String video = AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO) + MediaFiles.DEV + "_150000";
        AppHelper.createDir(AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO));
        // The media directory is created first; 0 is the success code that both record calls must
        // return.
        assertEquals(0, sdk.PlayerStartRecord(port, video));
        // With i running from 0 to 20 inclusive there are 21 frames, and every fifth (0, 5, 10,
        // 15, 20) is an I-frame.
        for (int i = 0; i <= SECONDS * 5; i++) {
            boolean iframe = i % 5 == 0;
            // A 64-byte little-endian frame: a four-byte tag, 640 and 360 as shorts, the frame
            // index and a fixed int, with the remaining bytes left zero.
            byte[] frame = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put("VSF1".getBytes())
                    .putShort((short) 640).putShort((short) 360).putInt(i).putInt(0xFF336699).array();
            sdk.PlayerInputData(port, frame, frame.length, i * 200L,
                    iframe ? AVPlaySDK.QF_FT_IFRAME : AVPlaySDK.QF_FT_BFRAME);
        }
        assertEquals(0, sdk.PlayerStopRecord(port));
        // Recording is stopped before the port is stopped and destroyed, so the file is closed
        // while the player still exists.
        sdk.PlayerStopJ(port);
        sdk.PlayerDestroyJ(port);
        return MediaFiles.video(time, video);
    }

    /** Opens the recording from the local videos list, as a tap does. */
    private static Intent tapInVideoList() throws Exception {
        record();
        // The recording is the only stored video, so it is the first cell of the first day.
        LocalVideokActivity list = Robolectric.buildActivity(LocalVideokActivity.class).setup().get();
        RecyclerView grid = MediaFiles.children((RecyclerView) list.findViewById(R.id.rec_video_recyclerview))
                .get(0).findViewById(R.id.demo_out_recyclerview);
        MediaFiles.children(grid).get(0).findViewById(R.id.demo_inner_img).performClick();
        // Returns the intent the tap started instead of launching it, so each test can build the
        // player screen it needs.
        return shadowOf(list).getNextStartedActivity();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private long port() {
        // The port of the player behind the screen's GL view; 0 means no player is open.
        return ((GLView) view(R.id.playback_GLView)).renderer.playPort;
    }

    private String status() {
        return ((TextView) view(R.id.time_status)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times at 20 ms intervals, about ten seconds, and fails on the final
        // check if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** One tick of the screen's progress timer. */
    private static void tick() {
        // Advances the main looper clock by 500 ms, which runs any timer task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void stopTracking(int progress) {
        SeekBar bar = (SeekBar) view(R.id.seekBar_play);
        bar.setProgress(progress);
        // Calls the listener's onStopTrackingTouch directly, since releasing the bar is what makes
        // the screen seek.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void playsTheRecordedFilePauseVolumeSeekEndAndAgain() throws Exception {
        Intent intent = tapInVideoList();
        assertEquals(LocalPlayBackActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LocalPlayBackActivity> controller =
                Robolectric.buildActivity(LocalPlayBackActivity.class, intent).setup();
        activity = controller.get();
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        long port = port();

        assertTrue(port != 0);
        assertTrue(view(R.id.btn_playback).isSelected());
        assertEquals(DateFormatter.formatDate(afternoon(), "yyyy-MM-dd HH:mm:ss"),
                ((TextView) view(R.id.tv_title1)).getText().toString());
        // frames of the file reach the screen; sound starts off
        waitFor(() -> ShadowAVPlaySDK.decodedFrames(port) > 0 && sdk.PlayerGetCurrentTime(port) >= 1);
        assertEquals(0, ShadowAVPlaySDK.volume(port));
        tick();
        // The clip plays for about 1 to 4 seconds out of a total of 4.
        assertTrue(status(), status().matches("00:00:0[1-4]/00:00:04"));

        view(R.id.btn_volume).performClick();
        // The volume button switches sound to 100 and marks itself selected.
        assertEquals(100, ShadowAVPlaySDK.volume(port));
        assertTrue(view(R.id.btn_volume).isSelected());

        view(R.id.btn_playback).performClick();
        assertFalse(view(R.id.btn_playback).isSelected());
        int paused = sdk.PlayerGetCurrentTime(port);
        // While paused, the player time stays the same across 300 ms.
        Thread.sleep(300);
        assertEquals(paused, sdk.PlayerGetCurrentTime(port));

        // 25 % of 4 s: the seek goes to second 2 (the screen adds one second)
        stopTracking(25);
        assertEquals(2, sdk.PlayerGetCurrentTime(port));
        tick();
        assertEquals("00:00:02/00:00:04", status());
        // At second 2 of 4, the next tick sets the bar to 50.
        assertEquals(50, ((SeekBar) view(R.id.seekBar_play)).getProgress());

        view(R.id.btn_playback).performClick();
        assertTrue(view(R.id.btn_playback).isSelected());
        waitFor(() -> sdk.PlayerIsOver(port) != 0);
        tick();
        // At the end, the tick stops playing, shows the full 4 of 4 seconds, clears the port to 0
        // and destroys the old player, whose shadow volume then reads -1.
        assertFalse(view(R.id.btn_playback).isSelected());
        assertEquals("00:00:04/00:00:04", status());
        assertEquals(100, ((SeekBar) view(R.id.seekBar_play)).getProgress());
        assertEquals(0, port());
        assertEquals("the ended player is destroyed", -1, ShadowAVPlaySDK.volume(port));

        // after the end, play starts the file again from its beginning, sound kept on
        view(R.id.btn_playback).performClick();
        // A fresh port is opened, and it keeps the volume of 100.
        long again = port();
        assertNotEquals(0, again);
        assertNotEquals(port, again);
        assertTrue(view(R.id.btn_playback).isSelected());
        assertEquals(100, ShadowAVPlaySDK.volume(again));
        assertTrue(sdk.PlayerGetCurrentTime(again) < SECONDS);
        tick();
        assertTrue(status(), status().matches("00:00:0[0-3]/00:00:04"));

        // leaving while it plays stops the progress timer with the player: nothing is left to run
        controller.pause().stop().destroy();
        tick();
        // A zero next-task time means nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** After the end, the seek bar reopens the file paused at that time. */
    @Test
    public void seekAfterTheEndReopensPausedThere() throws Exception {
        activity = Robolectric.buildActivity(LocalPlayBackActivity.class, tapInVideoList()).setup().get();
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        long first = port();
        // Seeking to 100 percent brings the clip to its end quickly.
        stopTracking(100);
        waitFor(() -> sdk.PlayerIsOver(first) != 0);
        tick();
        assertFalse(view(R.id.btn_playback).isSelected());

        // 50 percent of 4 s is 2 s, plus the screen's extra second, so a new port opens paused at
        // second 3, stays there across 300 ms, and play then resumes that same port.
        stopTracking(50);
        long port = port();
        assertNotEquals(first, port);
        assertFalse(view(R.id.btn_playback).isSelected());
        assertEquals(3, sdk.PlayerGetCurrentTime(port));
        Thread.sleep(300);
        assertEquals(3, sdk.PlayerGetCurrentTime(port));
        view(R.id.btn_playback).performClick();
        assertTrue(view(R.id.btn_playback).isSelected());
        assertEquals(port, port());
    }

    /** PlayBackActivity plays the same file to its end; leaving the screen pauses it. */
    @Test
    public void playBackActivityPlaysToTheEnd() throws Exception {
        // The same intent is retargeted to PlayBackActivity.
        Intent intent = tapInVideoList().setClass(RuntimeEnvironment.getApplication(), PlayBackActivity.class);
        ActivityController<PlayBackActivity> controller = Robolectric.buildActivity(PlayBackActivity.class, intent).setup();
        activity = controller.get();
        AVPlaySDK sdk = AVPlaySDK.getInstance();
        long port = port();
        assertTrue(view(R.id.btn_playback).isSelected());
        assertEquals(DateFormatter.formatDate(afternoon(), "yyyy-MM-dd HH:mm:ss"),
                ((TextView) view(R.id.tv_title1)).getText().toString());
        // Pausing the screen pauses playback, and after resume a click plays again.
        controller.pause();
        assertFalse(view(R.id.btn_playback).isSelected());
        controller.resume();
        view(R.id.btn_playback).performClick();
        // 75 percent of 4 s is 3 s, plus one second, which reaches the end at 4 s.
        stopTracking(75);
        waitFor(() -> sdk.PlayerIsOver(port) != 0);
        tick();
        assertFalse(view(R.id.btn_playback).isSelected());
        assertEquals("00:00:04/00:00:04", status());
        assertEquals("the ended player is destroyed", -1, ShadowAVPlaySDK.volume(port));

        // play again, then leave while it plays: the progress timer stops with the player
        view(R.id.btn_playback).performClick();
        assertTrue(view(R.id.btn_playback).isSelected());
        // The left title button finishes the screen; once it is destroyed, no timer task is left
        // to run.
        view(R.id.tv_left_title).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        tick();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
