/*
 * Plays a local video file through a native player SDK that renders into a GL view, with
 * play/pause, a mute toggle, a seek bar and an elapsed/total time label. The video path and
 * timestamp arrive in a parcelable under the "GLdata" extra. An inner controller owns the native
 * handle and opens and starts playback when constructed. A 500 ms timer polls the current time to
 * move the seek bar and to detect the end of the file. onPause pauses, onDestroy releases the
 * player, and orientation changes switch between a square portrait view with controls and
 * full-screen landscape without them.
 */
package com.vs98.tsclient.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.gl2jni.GLView;
import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.customview.TimeView;
import com.vs98.tsclient.e.FullScreenUtils;
import com.vs98.tsclient.e.DateFormatter;

public class LocalPlayBackActivity extends Activity implements View.OnClickListener {

    private RelativeLayout playbackButton, volumeButton, controlBar;
    private TextView timeStatus, titleView, leftTitle;
    private SeekBar seekBar;
    private GLView glView;
    /**
     * Kept on the activity so that releasePlayer can cancel the timer started by startPlayback.
     */
    private CountDownTimer progressTimer;
    private PlaybackController playbackController;
    private VideoImageBean videoBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_back);
        initViews();
        initWindow();
        initData();
    }

    public void initViews() {
        glView = (GLView) findViewById(R.id.playback_GLView);
        titleView = (TextView) findViewById(R.id.tv_title1);
        leftTitle = (TextView) findViewById(R.id.tv_left_title);
        timeStatus = (TextView) findViewById(R.id.time_status);
        seekBar = (SeekBar) findViewById(R.id.seekBar_play);
        playbackButton = (RelativeLayout) findViewById(R.id.btn_playback);
        volumeButton = (RelativeLayout) findViewById(R.id.btn_volume);
        controlBar = (RelativeLayout) findViewById(R.id.control_bar);
        playbackButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        leftTitle.setOnClickListener(this);
    }

    public void initWindow() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Makes the video view square, as wide as the screen on both sides.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
        glView.setLayoutParams(lp);
    }

    public void initData() {
        Intent intent = getIntent();
        // Expects the extra to be present; its time field becomes the title text.
        videoBean = intent.getParcelableExtra("GLdata");
        String time = DateFormatter.formatDate(videoBean.time, "yyyy-MM-dd HH:mm:ss");
        titleView.setText(time);
        playbackController = new PlaybackController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already built the controller, so this only recreates it if it is missing.
        if (playbackController == null) {
            playbackController = new PlaybackController();
        }
        glView.onResume();
    }


    @Override
    protected void onDestroy() {
        // Destroys the native player and stops the timer before the activity is torn down.
        playbackController.releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        playbackController.pausePlayback();
        super.onPause();
    }

    /**
     * Owns one native player handle. A value of 0 means no player, -1 means playback reached the
     * end and its player was stopped and destroyed, and any other value is a live player.
     */
    private class PlaybackController {
        private int totalTime, currentTime;
        private AVPlaySDK player;
        /**
         * Holds the result of PlayerOpenFile and later of PlayerPlayJ. 0 means the file opened; a
         * negative value means play failed.
         */
        private int openResult = -1;
        private Long playerHandle = 0L;

        public PlaybackController() {
            player = AVPlaySDK.getInstance();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Maps the bar's 0–100 progress onto totalTime. For example, progress 50 with
                    // totalTime 120 gives round(60)+1 = 61.
                    int seekTime = Math.round( (float) seekBar.getProgress() / 100 * totalTime) + 1;

                    // After playback has ended the handle is gone, so the file is reopened. The
                    // player seeks to the chosen time and is then put in state 2, the paused
                    // state, and the button shows play.
                    if (playerHandle == -1) {

                        openFile();
                        player.PlayerSeekTime(playerHandle, seekTime);
                        if (player.PlayerSetPlayState(playerHandle, 2) < 0) {
                            return;
                        }
                        // 图标改变为播放
                        playbackButton.setSelected(false);

                    }
                    // A player that has not ended simply seeks.
                    if (player.PlayerIsOver(playerHandle) == 0) {
                        player.PlayerSeekTime(playerHandle, seekTime);
                    }
                }

            });
            openFile();
        }

        public void pausePlayback() { //用于生命周期切换时暂停的处理
            // A selected play button means playing. If setting state 2 fails, the button is left
            // unchanged.
            if (playbackButton.isSelected()) {
                if (player.PlayerSetPlayState(playerHandle, 2) < 0) {
                    return;
                }
                playbackButton.setSelected(false);
            }
        }

        public void openFile() {

            // Any earlier player and its timer are released before a new handle is created.
            releasePlayer(); //先释放以前播放器
            playerHandle = player.PlayerCreate();

            // A 0 handle means creation failed; the controller then stays without a player.
            if (playerHandle == 0) {
                return;
            }
            openResult = player.PlayerOpenFile(playerHandle, videoBean.video_path);
            // On an open failure the created handle is kept but never attached to the view or
            // started.
            if (openResult != 0) {
                ToastUtils.showShortToastSafe("打开文件失败!");
                return;
            }
            glView.renderer.playPort = playerHandle;

            playbackButton.setSelected(true); //按钮替换为停止按钮

            startPlayback();
        }

        /**
         * Stops the progress timer. The renderer is detached before the handle is destroyed, so
         * it never holds a destroyed handle; 0 and the -1 of an ended playback hold none.
         */
        public void releasePlayer() {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            if (playerHandle == 0 || playerHandle == -1) {
                return;
            }
            glView.renderer.clearPlayPort();
            player.PlayerDestroyJ(playerHandle);
            playerHandle = 0L;
        }

        public void togglePlayPause() {
            // When playing, the player pauses with state 2. When paused and not ended, it resumes
            // with state 1. When the player reports it has ended, openFile plays from the start.
            if (playbackButton.isSelected()) {
                currentTime = player.PlayerGetCurrentTime(playerHandle);

                if (player.PlayerSetPlayState(playerHandle, 2) < 0) {
                    return;
                }

                // 图标改变为播放
                playbackButton.setSelected(false);

            } else {
                if (player.PlayerIsOver(playerHandle) == 0) {
                    Log.i("PlayBackActivity", "未结束继续播放");
                    if (player.PlayerSetPlayState(playerHandle, 1) < 0) {
                        return;
                    }
                    playbackButton.setSelected(true);
                } else {
                    Log.i("PlayBackActivity", "重新播放");
                    openFile();

                }

            }
        }

        public void toggleVolume() {
            boolean isSelected = volumeButton.isSelected();
            // A selected volume button means sound on, so pressing it mutes (0), and pressing it
            // again sets 100.
            if (isSelected) {
                player.PlayerSetVolume(playerHandle, 0);
            } else {
                player.PlayerSetVolume(playerHandle, 100);
            }
            volumeButton.setSelected(!isSelected);
        }

        public void startPlayback() {
            Log.i("PlayBackActivity", "开始播放");
            // Applies the button's current mute state to each newly opened player.
            int volume = volumeButton.isSelected() ? 100 : 0;
            player.PlayerSetVolume(playerHandle, volume);  //开启是否有声音
            openResult = player.PlayerPlayJ(playerHandle, new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int width, int height) {
                    // The callback passes only the frame size to the renderer.
                    glView.renderer.setFrame(null, width, height);
                }
            });
            if (openResult < 0) {
                ToastUtils.showShortToastSafe("播放失败!");

            }
            // A negative total time is only logged.
            totalTime = player.PlayerGetTotalTime(playerHandle);
            if (totalTime < 0) {
                Log.e("PlayBackActivity", "总时间获取异常：totalTime = " + totalTime);
            }

            final String timeEnd = String.format("%s:%s:%s", TimeView.formatHours(totalTime), TimeView.formatMinutes(totalTime), TimeView.formatSeconds(totalTime));

            //启动进度
            progressTimer = new CountDownTimer(Integer.MAX_VALUE, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int currentTime = player.PlayerGetCurrentTime(playerHandle);
                    // The value is a percentage rounded up: currentTime 30 of totalTime 120 gives
                    // 25.
                    double progress = Math.ceil((float) currentTime / totalTime * 100);
                    int playingState = player.PlayerIsOver(playerHandle); //是否结束播放
                    // 播放结束
                    if (playingState != 0) {
                        glView.renderer.clearPlayPort();
                        if (player.PlayerStopJ(playerHandle) != 0) {
                            return;
                        }
                        cancel();
                        player.PlayerDestroyJ(playerHandle);
                        playerHandle = -1L; //为了区分播放结束
                        playbackButton.setSelected(false);
                    }
                    seekBar.setProgress((int) progress);
                    timeStatus.setText(String.format("%s:%s:%s/%s", TimeView.formatHours(currentTime), TimeView.formatMinutes(currentTime),
                            TimeView.formatSeconds(currentTime), timeEnd));
                }

                @Override
                public void onFinish() {

                }
            };
            progressTimer.start();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_playback:
                // 切换播放和暂停
                playbackController.togglePlayPause();
                break;
            case R.id.btn_volume:
                // 切换音量
                playbackController.toggleVolume();
                break;
            case R.id.tv_left_title:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int ori = getResources().getConfiguration().orientation;//获取屏幕方向
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Landscape fills the screen with the video and hides the control bar. Portrait restores
        // the square view and shows the bar.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {//横屏

            FullScreenUtils.setFullScreen(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            glView.setLayoutParams(lp);
            controlBar.setVisibility(View.GONE);


        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {//竖屏

            FullScreenUtils.clearFullScreen(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
            glView.setLayoutParams(lp);
            controlBar.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
        }
    }

}
