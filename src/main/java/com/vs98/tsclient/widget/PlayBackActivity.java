/*
 * Plays back one recorded video file in a GL view, with play/pause, mute, seek and back controls.
 * The activity finds its views and sizes the video square to the screen width. It then reads the
 * "GLdata" extra, which supplies the capture time for the title and the file path, and builds the
 * inner controller, which opens and starts the file at once. The controller owns the native player
 * handle shared by the seek listener, the 500 ms progress timer and the toggles. When the file
 * ends, the timer destroys the player and marks the handle -1, so a later seek or play reopens the
 * file; lifecycle callbacks pause or release it.
 */
package com.vs98.tsclient.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.gl2jni.GLView;
import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.customview.TimeView;
import com.vs98.tsclient.e.DateFormatter;
import com.vs98.tsclient.e.FullScreenUtils;

public class PlayBackActivity extends Activity implements View.OnClickListener {

    private LinearLayout titleBar;
    private GLView playbackView;
    private TextView leftTitle;
    private TextView title;
    private RelativeLayout controlBar;
    private CountDownTimer progressTimer;
    private RelativeLayout playButton;
    private RelativeLayout volumeButton;
    private SeekBar seekBar;
    private TextView timeStatus;
    private VideoImageBean videoImage;
    private PlaybackController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display from sleeping while this window is visible, since playback involves no
        // touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_back);
        // Order matters: the controller built in initData opens the file at once and uses
        // playbackView, seekBar and playButton, so the views must be found first.
        initViews();
        adjustPlaybackViewSize();
        initData();
    }

    /**
     *初始化控件
     *
     */
    public void initViews() {
        playbackView = (GLView) findViewById(R.id.playback_GLView);
        titleBar = (LinearLayout) findViewById(R.id.video_title);
        title = (TextView) findViewById(R.id.tv_title1);
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        titleBar = (LinearLayout) findViewById(R.id.video_title);
        timeStatus = (TextView) findViewById(R.id.time_status);
        seekBar = (SeekBar) findViewById(R.id.seekBar_play);
        playButton = (RelativeLayout) findViewById(R.id.btn_playback);
        volumeButton = (RelativeLayout) findViewById(R.id.btn_volume);
        controlBar = (RelativeLayout) findViewById(R.id.control_bar);

        playButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        leftTitle.setOnClickListener(this);
    }

    public void adjustPlaybackViewSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height both come from the display width, so a 1080-pixel-wide display gives a
        // 1080x1080 video area.
        RelativeLayout.LayoutParams playBackLayoutParams = new RelativeLayout.LayoutParams(
                dm.widthPixels, dm.widthPixels);
        playbackView.setLayoutParams(playBackLayoutParams);

    }

    public void initData() {
        // The extra must be present; its time fills the title and its video_path is what
        // PlaybackController.open passes to the player.
        videoImage = getIntent().getParcelableExtra("GLdata");
        String time = DateFormatter.formatDate(videoImage.time, "yyyy-MM-dd HH:mm:ss");
        title.setText(time);
        controller = new PlaybackController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a controller only when the field is still null; otherwise the existing player
        // and its state are kept.
        if (controller == null) {
            controller = new PlaybackController();
        }
        playbackView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the progress timer and destroys any live player before the activity goes away.
        controller.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses only if the play button shows the playing state; an already paused or ended
        // player is left alone.
        controller.pause();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The three ids here are the views registered with this listener in initViews.
        switch (v.getId()) {
            case R.id.btn_playback:
                controller.togglePlay();
                break;
            case R.id.btn_volume:
                controller.toggleVolume();
                break;
            case R.id.tv_left_title:
                finish();
                break;
        }
    }

    /**
     * 横竖屏切换时响应
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Landscape goes full screen, stretches the video to the parent and hides the controls;
        // portrait restores the square width-sized view and shows the controls.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FullScreenUtils.setFullScreen(PlayBackActivity.this);
            RelativeLayout.LayoutParams playBackLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            playbackView.setLayoutParams(playBackLayoutParams);
            controlBar.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            FullScreenUtils.clearFullScreen(PlayBackActivity.this);
            RelativeLayout.LayoutParams playBackLayoutParams = new RelativeLayout.LayoutParams(
                    dm.widthPixels, dm.widthPixels);
            playbackView.setLayoutParams(playBackLayoutParams);
            controlBar.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     *播放器类
     */
    private class PlaybackController {
        /**
         * One shared SDK object; each call is routed to a player by the handle passed with it.
         */
        private AVPlaySDK player;
        /**
         * Play-state values passed to PlayerSetPlayState.
         */
        private static final int PLAYER_STATUS_PLAY = 1;
        private static final int PLAYER_STATUS_PAUSE = 2;
        /**
         * Return code of the last PlayerOpenFile or PlayerPlayJ call; -1 before any.
         */
        private int status;
        /**
         * Duration from PlayerGetTotalTime, used to turn seek-bar percent into a time and back.
         */
        private int totalTime;
        /**
         * Current time captured by togglePlay just before pausing.
         */
        private int position;
        /**
         * 0 means no player. -1 is set once playback reached the end and its player was
         * destroyed. Any other value is a live handle.
         */
        private Long playerHandle;

        public PlaybackController() {
            playerHandle = 0L;
            status = -1;
            player = AVPlaySDK.getInstance();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Converts the 0–100 progress into a time plus one; for progress 50 and
                    // totalTime 120 this is round(60) + 1 = 61.
                    int seekTime = Math.round(seekBar.getProgress() / 100F * totalTime) + 1;
                    // After playback has ended, the file is reopened (which starts playing),
                    // seeked and then paused, with the button shown as paused.
                    if (playerHandle == -1) {
                        open();
                        player.PlayerSeekTime(playerHandle, seekTime);
                        if (player.PlayerSetPlayState(playerHandle, PLAYER_STATUS_PAUSE) < 0) {
                            return;
                        }
                        playButton.setSelected(false);

                    }
                    // Seeks only on a player that has not finished; after the reopen above the
                    // seek is issued a second time here.
                    if (player.PlayerIsOver(playerHandle) == 0) {
                        player.PlayerSeekTime(playerHandle, seekTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                }

            });
            // Opening last ensures the seek listener is in place before the first frame plays.
            open();
        }


        public void pause() {
            if (playButton.isSelected()) {
                if (player.PlayerSetPlayState(playerHandle, PLAYER_STATUS_PAUSE) < 0) {
                    return;
                }
                playButton.setSelected(false);
            }
        }

        public void open() {
            // Tears down any previous player and timer first, because open is also used to restart
            // after the end and on a seek after the end.
            release();
            playerHandle = player.PlayerCreate();
            // A zero handle means creation failed; nothing else is touched and later release calls
            // return early.
            if (playerHandle == 0) {
                return;
            }
            status = player.PlayerOpenFile(playerHandle, videoImage.video_path);
            // On a nonzero open result, playback is not started; the created handle stays live
            // until the next release destroys it.
            if (status != 0) {
                ToastUtils.showShortToastSafe("打开文件失败!");
                return;
            }
            // Tells the renderer which player to draw from.
            playbackView.renderer.playPort = playerHandle;
            // A selected play button means playing; pause, togglePlay and the seek listener rely
            // on this.
            playButton.setSelected(true);
            startPlayback();
        }

        /**
         * Stops the progress timer and destroys a live player; 0 and the -1 of an ended playback
         * hold none.
         */
        public void release() {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            if (playerHandle == 0 || playerHandle == -1) {
                return;
            }
            // Detaches the renderer before the player is destroyed.
            playbackView.renderer.clearPlayPort();
            player.PlayerDestroyJ(playerHandle);

            // Resetting to 0 makes a repeated release return early.
            playerHandle = 0L;
        }

        public void togglePlay() {
            if (playButton.isSelected()) {
                // Playing: store the time and pause; the button changes only if the state call
                // succeeds.
                position = player.PlayerGetCurrentTime(playerHandle);
                if (player.PlayerSetPlayState(playerHandle, PLAYER_STATUS_PAUSE) < 0) {
                    return;
                }
                playButton.setSelected(false);

            } else {
                // A zero from PlayerIsOver resumes the same player; any other result reopens the
                // file and plays from the start.
                if (player.PlayerIsOver(playerHandle) == 0) {
                    Log.i("PlayBackActivity", "未结束继续播放");
                    if (player.PlayerSetPlayState(playerHandle, PLAYER_STATUS_PLAY) < 0) {
                        return;
                    }
                    playButton.setSelected(true);
                } else {
                    Log.i("PlayBackActivity", "重新播放");
                    open();
                }
            }
        }

        public void toggleVolume() {
            // A selected volume button means sound on, so a tap sets the opposite volume (0 or
            // 100) and flips the button.
            boolean isSelected = volumeButton.isSelected();
            if (isSelected) {
                player.PlayerSetVolume(playerHandle, 0);
            } else {
                player.PlayerSetVolume(playerHandle, 100);
            }
            volumeButton.setSelected(!isSelected);

        }


        public void startPlayback() {
            Log.i("PlayBackActivity", "开始播放");
            // The frame callback passes only the new frame size to the renderer, with null data.
            status = player.PlayerPlayJ(playerHandle, new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int width, int height) {
                    playbackView.renderer.setFrame(null, width, height);
                }

            });
            // A failed play start only shows a toast; the duration and timer are still set up.
            if (status < 0) {
                ToastUtils.showShortToastSafe("播放失败!");
            }

            // A negative duration is only logged and is still used for the end time and
            // percentages below.
            totalTime = player.PlayerGetTotalTime(playerHandle);
            if (totalTime < 0) {
                Log.e("PlayBackActivity", "总时间获取异常：totalTime = " + totalTime);
            }

            // End-time text is built once per start and reused by every tick.
            String timeEnd = String.format("%s:%s:%s", TimeView.formatHours(totalTime), TimeView.formatMinutes(totalTime), TimeView.formatSeconds(totalTime));
            // Each open creates a new player, so the current mute state is applied to it here.
            if (volumeButton.isSelected()) {
                player.PlayerSetVolume(playerHandle, 100);
            } else {
                player.PlayerSetVolume(playerHandle, 0);
            }
            // Integer.MAX_VALUE ms with 500 ms ticks keeps polling until the timer is cancelled by
            // release or at end of playback.
            progressTimer = new CountDownTimer(Integer.MAX_VALUE, 500) {

                @Override
                public void onTick(long millisUntilFinished) {

                    int currentTime = player.PlayerGetCurrentTime(playerHandle);
                    // Dividing by totalTime + 0F forces float division; currentTime 30 of 120
                    // gives 25, and 30.4 percent rounds up to 31.
                    double percent = Math.ceil((currentTime / (totalTime + 0F)) * 100F);
                    // At the end the player is stopped; if stop fails the tick returns and it is
                    // retried next tick, otherwise the timer stops and the player is destroyed and
                    // marked -1.
                    if (player.PlayerIsOver(playerHandle) != 0) {
                        playbackView.renderer.clearPlayPort();
                        if (player.PlayerStopJ(playerHandle) != 0) {
                            return;
                        }
                        cancel();
                        player.PlayerDestroyJ(playerHandle);
                        playerHandle = -1L;
                        playButton.setSelected(false);
                    }

                    // Also runs on the tick that ended playback, using the time read before the
                    // player was destroyed.
                    seekBar.setProgress((int) percent);
                    timeStatus.setText(String.format("%s:%s:%s/%s",
                            TimeView.formatHours(currentTime), TimeView.formatMinutes(currentTime), TimeView.formatSeconds(currentTime), timeEnd));

                }

                @Override
                public void onFinish() {

                }
            };
            progressTimer.start();
        }

    }

}
