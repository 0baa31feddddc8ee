/*
 * Plays back a device channel's recordings for one day. The user picks a channel and a date in a
 * popup, and the activity asks NetDevManager to search that day. onFetch collects events, and
 * onEnd turns them into second offsets from local midnight, which drawRecordSegments paints as
 * bars over a horizontally scrolling time ruler. Scrolling the ruler sets currentTime, and once
 * the scroll settles, playback seeks or attaches there. A Handler with message codes 1 to 7
 * carries work from callbacks to the UI. glView's tag holds play state: 0 stopped, 1 playing, 2
 * paused.
 */
package com.vs98.tsclient.widget;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.views.DatePicker;

import com.android.gl2jni.GLView;
import com.blankj.utilcode.utils.ConvertUtils;
import com.blankj.utilcode.utils.NetworkUtils;
import com.blankj.utilcode.utils.ScreenUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.AVPlayer;
import com.vs98.manager.CppStruct;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.AnimatedExpandableListView;
import com.vs98.tsclient.adapter.CameraExpandableAdapter;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.bean.ChildData;
import com.vs98.tsclient.bean.ExpandDataBean;
import com.vs98.tsclient.bean.TimeDistance;
import com.vs98.tsclient.customview.ObservableScrollView;
import com.vs98.tsclient.customview.TimeView;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 客户端录像回放界面
 */
public class RemotePlayBackActivity extends TsclientBaseActivity implements NetDevManager.CBOnMessage, NetDevManager.CBPlayState,NetDevManager.CBRemoteFileSearch, ObservableScrollView.ScrollViewListener{
    /**
     * Receives both the TimeView ruler and recordCoverLayout; the cover layout is added after the
     * ruler, so its bars are drawn over it.
     */
    private RelativeLayout timeViewContainer;
    private ObservableScrollView scrollView;
    private ImageView captureButton;
    private ImageView playButton;
    private CheckBox voiceCheckBox;
    private TextView curTimeText;
    private TextView curDateText;
    /**
     * Created in initListeners around glView; every playback, seek, sound and capture call goes
     * through it.
     */
    private AVPlayer player;
    private LinearLayout recordCoverLayout;
    private GLView glView;
    /**
     * Date of the day being searched and played; the month is 1-based, as setDate receives
     * Calendar.MONTH + 1.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private RelativeLayout glContainer;//装glview的
    /**
     * Index into timeDistances of the segment to play; stopPlayback(false) resets it to 0 before
     * each new search.
     */
    private int selectedIndex;
    /**
     * Makes onResume open the channel popup only on the first resume.
     */
    private boolean firstResume = true;
    /**
     * Raw search results appended by onFetch and converted in onEnd; cleared only by
     * stopPlayback(false).
     */
    private List<CppStruct.SAvEvent> events;
    /**
     * Recorded segments as start/end seconds since local midnight of the selected day.
     */
    private List<TimeDistance> timeDistances;
    private LinearLayout funBar;
    private RelativeLayout timeViewWrapper;
    /**
     * Set by onError(1); it makes progressRunnable ask the player whether the file has finished.
     */
    private boolean playEnded;
    private Runnable progressRunnable;
    /**
     * Seconds value of the selected day's midnight, from toTimestamp; subtracted from player times
     * and event times to get seconds since midnight.
     */
    long timeOffset;
    private ImageView addDevButton;
    /**
     * True from ACTION_DOWN until message 4 sees the scroll stop; while set, progress updates do
     * not move the ruler or time text.
     */
    private boolean isTouching;
    /**
     * Scroll position sampled by message 4 to tell whether the ruler is still moving.
     */
    private int lastScrollX;
    /**
     * Playback position in milliseconds since midnight of the selected day; set from the ruler
     * scroll and from segment starts.
     */
    private long currentTime;
    private TimeView timeView;
    /**
     * Channel chosen in the popup; searches and playback do nothing while it is null.
     */
    ChildData selectedChild = null;

    private PopupWindow popupWindow;
    /**
     * Device groups with channel children; loadDevicesIntoList clears and refills this same list
     * object.
     */
    List<ExpandDataBean> expandDataList = new ArrayList<>();
    private CameraExpandableAdapter expandAdapter;
    private AnimatedExpandableListView expandListView;
    private TextView endTimeText;
    private DatePicker datePicker;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_playback;
    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.video_playback);
        super.setRightImage(R.drawable.add_dev_m);//添加设备
        View title = super.getTitleView();
        title.findViewById(R.id.tsclient_left_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    player.deattachCamera();
                    finish();
                }
            }
        });

    }

    @Override
    public void initViews() {

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        addDevButton = findView(R.id.add_play_back_dev);
        addDevButton.setOnClickListener(this);
        captureButton = findView(R.id.remote_to_capture);
        playButton = findView(R.id.remote_to_play);
        voiceCheckBox = findView(R.id.remote_play_voice);
        captureButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        voiceCheckBox.setOnClickListener(this);
        glContainer = findView(R.id.Glview_container);
        timeViewContainer = findView(R.id.timeViewCont);
        scrollView = findView(R.id.horizontalScrollView);
        curTimeText = findView(R.id.curTime);
        curDateText = findView(R.id.curDate);
        curDateText.setOnClickListener(this);
        funBar = findView(R.id.remote_play_fun_bar);
        timeViewWrapper = findView(R.id.timeViewcontainer);
        // The video view is built in code and starts hidden with tag 0 (stopped); playFromTime
        // shows it once a replay attaches.
        glView = new GLView(this);
        glView.setTag(0);
        glView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        glView.setVisibility(View.GONE);
        // Initial 280dp player box 50dp below the top; setLayoutForOrientation replaces these
        // params straight after.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(280));
        lp.setMargins(0, ConvertUtils.dp2px(50), 0, 0);
        glContainer.setLayoutParams(lp);
        glContainer.setBackgroundColor(Color.BLACK);
        glContainer.addView(glView);
        // Created here but attached to the ruler container only in initRecordCoverLayout, after
        // the TimeView, so the bars overlay the ruler.
        recordCoverLayout = new LinearLayout(this);
        timeView = new TimeView(this);
        // Must run after timeView is created, since it reads the ruler width for the ruler's
        // layout params.
        setLayoutForOrientation(ScreenUtils.isLandscape());
        timeViewContainer.addView(timeView);
        scrollView.setScrollViewListener(this);
        initRecordCoverLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLayoutForOrientation(ScreenUtils.isLandscape());
        setFullScreenFlag(ScreenUtils.isLandscape());
    }

    /**
     * 适配横竖屏布局
     */
    private void setLayoutForOrientation(boolean isLandscape) {
        // Landscape hides the title, function bar and ruler and gives the video the full height
        // with no margin. Portrait restores them with a 280dp video box 50dp below the top.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int scaledHeight = LinearLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(timeView.getTimewViewWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams scalP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        if (isLandscape) {
            super.setTitleVisibility(View.GONE);
            funBar.setVisibility(View.GONE);
            scalP.setMargins(0, 0, 0, 0);
            timeViewWrapper.setVisibility(View.GONE);
        } else {
            super.setTitleVisibility(View.VISIBLE);
            funBar.setVisibility(View.VISIBLE);
            scalP.setMargins(0, ConvertUtils.dp2px(50), 0, 0);
            scaledHeight = ConvertUtils.dp2px(280);
            timeViewWrapper.setVisibility(View.VISIBLE);
        }
        // Half-screen margins on both sides let each end of the ruler be scrolled to the middle of
        // the screen.
        rllp.setMargins(dm.widthPixels / 2, 0, dm.widthPixels / 2, 0);
        timeView.setLayoutParams(rllp);
        scalP.height = scaledHeight;
        glContainer.setLayoutParams(scalP);
    }

    /**
     * 设置横竖屏的标志
     */
    private void setFullScreenFlag(boolean on) {
        // Sets or clears FLAG_FULLSCREEN on a copy of the attributes; setAttributes is what
        // applies the change to the window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (on) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(params);
    }

    /**
     * 适配刻度尺与上方时间上对应
     */
    private void seekToTime(long totalTimeInMillis) {
        // With an open replay handle it seeks inside the current stream. Without one it falls to
        // seekToCurrentSegment, which starts a new replay from currentTime rather than from the
        // argument.
        if (player.getmPlayHandle() != null) {// 此处是指如果播放着本段视频，只需调用跳转至指定时间
            CppStruct.STimeDay day = new CppStruct.STimeDay();
            // Milliseconds to whole seconds since midnight, e.g. 3723000 ms becomes 3723; TimeView
            // then splits this into hour, minute and second strings, parsed into bytes.
            long timeStamp = (int) (totalTimeInMillis / 1000);
            day.year = (short) selectedYear;
            day.month = (byte) selectedMonth;
            day.day = (byte) selectedDay;
            day.hour = Byte.parseByte(TimeView.formatHours(timeStamp));
            day.minute = Byte.parseByte(TimeView.formatMinutes(timeStamp));
            day.second = Byte.parseByte(TimeView.formatSeconds(timeStamp));
            // Moves the ruler so the seek target lines up, offset by the ruler's getSpace padding.
            scrollView.scrollTo(timeView.minutesToPixels(timeStamp, true) + timeView.getSpace(), 0);
            Log.i("RemotePlayBackActivity", "下一段或者本段seek的时间: " + formatDay(day));
            // replaySeek gets the target both as an STimeDay and as a seconds value built by
            // toTimestamp with the raw zone offset.
            if (NetDevManager.getInstance().replaySeek(player.getmPlayHandle(), day, toTimestamp(day.year, day.month, day.day, day.hour, day.minute, day.second, getTimeZoneOffset()))) {
                // On success the player's buffer for the video port is cleared.
                AVPlaySDK.getInstance().PlayerClearBuffer(player.getVideoPort());
                // resets play progress
                handler.removeCallbacks(progressRunnable);
                // Progress polling restarts 3000 ms later, so no reported time moves the ruler
                // during that interval.
                handler.postDelayed(progressRunnable, 3000);
            } else {
                Log.i("RemotePlayBackActivity", "seekRemotTime: fail");
            }
        } else {
            seekToCurrentSegment();
        }
    }

    /**
     * 更新界面
     */
    private void drawRecordSegments() {
        // Rebuilds every bar from timeDistances. recordCoverLayout is a default horizontal
        // LinearLayout, so each bar's left margin is measured from the end of the previous bar,
        // not from the ruler start.
        recordCoverLayout.removeAllViews();
        long lastEndTime = 0;
        long lastLeftPixels = 0;

        for (int i = 0; i < timeDistances.size(); i++) {
            TimeDistance timeDistance = timeDistances.get(i);
            long begin = timeDistance.startTime;
            // A gap to the previous segment shorter than getMinutesPerTick is closed by starting
            // this bar at the previous end.
            if (begin - lastEndTime < timeView.getMinutesPerTick()) {
                begin = lastEndTime;
            }
            timeView.minutesToPixels(begin - lastEndTime, true);
            // Absolute pixel position of the bar's start on the ruler, including the getSpace
            // padding.
            int leftMargin = timeView.minutesToPixels(begin, true) + timeView.getSpace();
            View v = new View(this);
            // Length in seconds, measured from the possibly snapped begin.
            long duration = (timeDistance.endTime - begin);
            int rectWidth = timeView.minutesToPixels(duration, false);
            lastEndTime = timeDistance.endTime;
            // 相对上一段末尾的间距
            int margin = (int) (leftMargin - lastLeftPixels);
            Log.i("RemotePlayBackActivity", String.format("DrawRecordCoverView: index:%d, last:%d, margin:%d, abs pos:%d", i, lastLeftPixels, margin, leftMargin));
            // A negative gap from rounding or overlap is taken off the width, so in the example
            // the second bar starts at 140 and is 10 pixels narrower.
            if (margin < 0) {
                rectWidth = rectWidth + margin;
                margin = 0;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(rectWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(margin, 0, 0, 0);
            v.setLayoutParams(layoutParams);
            // Segments flagged as alarms get the alert colour; all others get the normal colour.
            v.setBackgroundColor(ContextCompat.getColor(this, timeDistance.isAlarm ? R.color.alert_remote_playback : R.color.normal_remote_playback));
            recordCoverLayout.addView(v);
            // Running end, in pixels, of all bars added so far, used for the next bar's margin.
            lastLeftPixels += margin + rectWidth;

            Log.i("RemotePlayBackActivity", String.format("DrawRecordCoverView: margin:%d, 录像长度:%dsec,画面长度:%d, bt:%d, ed:%d", margin, duration, rectWidth, timeDistance.startTime, timeDistance.endTime));
        }
        if (!timeDistances.isEmpty()) {
            // Starts from the selected segment; after a fresh search selectedIndex is 0, so
            // playback begins at the first segment's start.
            currentTime = timeDistances.get(selectedIndex).startTime * 1000;
        }
        // Begins playback at currentTime right after drawing.
        seekToCurrentSegment();
    }

    /**
     * 请求查询录像文件
     */
    private void searchRecordFiles() {
        // Passing false also clears old events, segments, index and bars, so results from a
        // previous day or channel are dropped.
        stopPlayback(false);//查询录像
        CppStruct.STimeDay st = new CppStruct.STimeDay();
        st.year = (short) selectedYear;
        st.month = (byte) selectedMonth;
        st.day = (byte) selectedDay;
        // timeOffset is updated before the channel check, so it matches the selected date even
        // when no search is sent.
        timeOffset = toTimestamp(st.year, st.month, st.day, 0, 0, 0, getTimeZoneOffset());
        if (selectedChild == null) {
            Log.i("RemotePlayBackActivity", "handssage: 选择的播放时间为空");
            return;
        }
        // Results arrive through this activity's onFetch and onEnd callbacks; a false return only
        // shows a retry toast.
        boolean success = NetDevManager.getInstance().searchRecordFile(selectedChild.nodeID, selectedChild.channelNo, st, this);
        if (!success) {
            ToastUtils.showShortToastSafe(R.string.retry_seach_file);
        }

    }

    /**
     * 添加录像时间段覆盖层
     */
    private void initRecordCoverLayout() {
        // Gives the bar layer the same width and half-screen side margins as the TimeView, so bar
        // pixels match ruler pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(timeView.getTimewViewWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(dm.widthPixels / 2, 0, dm.widthPixels / 2, 0);
        lp.addRule(RelativeLayout.LEFT_OF);
        recordCoverLayout.setLayoutParams(lp);
        timeViewContainer.addView(recordCoverLayout);
    }

    @Override
    public void initListeners() {
        // The lists and player are created here, so every method that reads them must run after
        // initListeners.
        events = new ArrayList<>();
        timeDistances = new ArrayList<>();
        player = new AVPlayer(glView, this);
        NetDevManager.getInstance().setMessageCB(this);
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is 0-based; +1 keeps selectedMonth 1-based like the rest of the class.
        setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        // Polls the player every 1000 ms while playing and sends the position to the Handler as
        // message 3.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Only after onError(1) flagged the end: when PlayerIsOver returns 1, polling
                // stops and message 5 stops playback while keeping the segments.
                if (playEnded) {
                    int ret = AVPlaySDK.getInstance().PlayerIsOver(player.getVideoPort());
                    if (ret == 1) {
                        handler.removeCallbacks(progressRunnable);
                        handler.sendEmptyMessage(5);
                        return;
                    }
                }
                int curTime = AVPlaySDK.getInstance().PlayerGetCurrentTime(player.getVideoPort());
                if (curTime > 0) {
                    // Player time minus timeOffset gives seconds since midnight, e.g. timeOffset +
                    // 3600 gives 3600, which is 01:00.
                    int time = (int) (curTime - timeOffset);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.arg2 = time;
                    handler.sendMessage(msg);
                } else {
                    Log.e("RemotePlayBackActivity", "run: PlayerGetCurrentTime 返回的时间错误！");
                }
                // Reposts itself even after a bad time, so a single non-positive reading only
                // skips one update.
                handler.postDelayed(this, 1000);
            }
        };
        scrollView.setOnTouchListener(new View.OnTouchListener() {//回放
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // On lift, message 4 is posted 100 ms later with the scroll view, so
                        // playback is repositioned only once the fling has stopped.
                        handler.sendMessageDelayed(handler.obtainMessage(4, v), 100);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch to the scroll view, so scrolling still works.
                return false;
            }
        });
    }

    public void playFromTime(CppStruct.STimeDay st) {
        // Stops any running progress polling before a new attach, so two pollers never run at
        // once.
        handler.removeCallbacks(progressRunnable);
        if (selectedChild != null && glView != null) {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showShortToast(R.string.no_network);
                return;
            }
            // Sound follows the checkbox before the replay starts.
            player.playSound(voiceCheckBox.isChecked());
            // On failure the view stays hidden and its tag is not changed; on success tag 1 marks
            // playing and polling starts at once.
            if (!player.attachReplay(selectedChild.nodeID, selectedChild.channelNo, st, this)) {
                Log.i("RemotePlayBackActivity", "请求视频失败");
                glView.setVisibility(View.GONE);
                return;
            } else {
                glView.setVisibility(View.VISIBLE);
                glView.setTag(1);//正常播放视频
                playButton.setImageResource(R.drawable.pause);
                handler.postDelayed(progressRunnable, 0);
                Log.i("RemotePlayBackActivity", "请求视频成功，请等待...");
            }
        } else {
            Log.i("RemotePlayBackActivity", "attachData: receiveBean or glview is empty!");
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (selectedChild != null) {
            NetDevManager.getInstance().searchRecordFileStop(selectedChild.nodeID);
            player.playSound(false);
            voiceCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        // Opens the channel popup 50 ms after the first resume through message 6.
        if (firstResume) {
            handler.sendEmptyMessageDelayed(6, 50);
            firstResume = false;
        }
        super.onResume();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remote_play_voice://声音
                // When enabling sound fails, the checkbox is unchecked again so it matches the
                // player.
                if (voiceCheckBox.isChecked()) {
                    boolean playSoundSuccess = player.playSound(true);
                    if (!playSoundSuccess) {
                        voiceCheckBox.setChecked(false);
                    }
                } else {
                    player.playSound(false);
                }
                break;
            case R.id.remote_to_capture://截屏
                // Saves a still picture from the player under the app's picture media path.
                String path = AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE);
                player.takePicture(path);
                break;
            case R.id.remote_to_play://播放
                togglePlayback();
                break;
            case R.id.tsclient_left_img:
                player.deattachCamera();
                handler.removeCallbacks(progressRunnable);//标题左侧图片关闭
                finish();
                break;
            case R.id.add_play_back_dev://添加设备
                showCameraPopup(getTitleView());
                break;
            case R.id.tsclient_right_img://显示当前设备
                showCameraPopup(getTitleView());
                break;
            case R.id.curDate://当前时间
                // True: picking a date here stores it and triggers a new search.
                showDatePicker(curDateText, true);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出日期选择器
     */
    private void showDatePicker(final TextView view, final boolean needSearch) {
        // Expects the text as three dash-separated numbers; Integer.valueOf on month and day drops
        // leading zeros, e.g. "03" becomes "3".
        if(view == null) {
            return;
        }
        String date = view.getText().toString();
        String[] ymd = date.split("-");
        ymd[1] = "" + Integer.valueOf(ymd[1]);
        ymd[2] = "" + Integer.valueOf(ymd[2]);
        date = ymd[0] + "-" + ymd[1] + "-" + ymd[2];
        List<String> list = new ArrayList<>();
        list.add(date);
        cn.aigestudio.datepicker.a.a.a.a().a(list);
        // The dialog is shown first and its window content is set to the picker at the end of this
        // method.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        datePicker = new DatePicker(this);
        datePicker.setFestivalDisplay(false);
        datePicker.setTodayDisplay(false);
        // Decor f draws a red, anti-aliased circle outline centred in the given rect, with the
        // rect's width as its diameter.
        datePicker.setDPDecor(new cn.aigestudio.datepicker.a.b.a() {
            @Override
            public void f(Canvas canvas, Rect rect, Paint paint) {
                paint.setColor(Color.RED);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, paint);
            }
        });
        datePicker.a(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]));
        datePicker.setMode(cn.aigestudio.datepicker.b.a.SINGLE);
        // Callback a gets the picked date as a dash-separated string. It is written back into the
        // given view either way. Only with needSearch are the selected fields set and message 2
        // sent to search.
        datePicker.setOnDatePickedListener(new DatePicker.a() {

            @Override
            public void a(String date) {
                if (needSearch) {
                    String[] pickedYmd = date.split("-");
                    selectedYear = Integer.parseInt(pickedYmd[0]);
                    selectedMonth = Integer.parseInt(pickedYmd[1]);
                    selectedDay = Integer.parseInt(pickedYmd[2]);
                    handler.sendEmptyMessage(2);
                }
                view.setText(date);
                dialog.dismiss();
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(datePicker, layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    private void togglePlayback() {
        // Reads the play state from glView's tag: 0 stopped, 1 playing, any other value handled as
        // paused.
        final int playStateNormal = 0;
        final int playStatePlaying = 1;
        int playState = (Integer) (glView.getTag());
        if (playState == playStateNormal) {
            // When stopped, a time inside or before a segment starts that segment from its
            // beginning; otherwise seekToTime starts from currentTime.
            if (findSegmentIndex(currentTime) != -1) {
                jumpToSegment(findSegmentIndex(currentTime));
            } else {
                seekToTime(currentTime);
            }
        } else if (playState == playStatePlaying) {
            // Pauses the remote replay first; only if that succeeds is the local player paused and
            // the button switched to paused.
            if (NetDevManager.getInstance().replayPause(player.getmPlayHandle(), true)) {
                int ret = AVPlaySDK.getInstance().PlayerSetPlayState(player.getVideoPort(), AVPlaySDK.QFPS_Pause);
                if (ret < 0) {
                    Log.i("RemotePlayBackActivity", "PlayerSetPlayState fail !");
                }
                updatePlayButton(false);
            }
        } else {
            resumePlayback();
        }
    }//播放/暂停/恢复


    /**
     * 恢复播放
     */
    private void resumePlayback() {
        // Acts only in state 2; called while playing or stopped it does nothing, which is how
        // message 4 can call it unconditionally.
        final int playStatePause = 2;
        int playState = (Integer) (glView.getTag());
        if (playState == playStatePause) {
            if (NetDevManager.getInstance().replayPause(player.getmPlayHandle(), false)) {
                int ret = AVPlaySDK.getInstance().PlayerSetPlayState(player.getVideoPort(), AVPlaySDK.QFPS_Playing);
                if (ret < 0) {
                    Log.i("RemotePlayBackActivity", "PlayerSetPlayState fail !");
                }
                updatePlayButton(true);
            }
        }
    }

    /**
     * 跳转播放
     */
    private void jumpToSegment(int index) {
        // A selection on the last segment wraps to 0 before the target is chosen, e.g. with 3
        // segments and selectedIndex 2, jumpToSegment(-1) plays segment 0.
        if (selectedIndex == timeDistances.size() - 1) {
            selectedIndex = 0;
        }
        // A negative index means keep the current selection.
        int jumpTo = index < 0 ? selectedIndex : index;
        selectedIndex = jumpTo;
        if (timeDistances.isEmpty()) {
            return;
        }
        currentTime = timeDistances.get(selectedIndex).startTime * 1000;
        seekToCurrentSegment();
    }

    private int findSegmentIndex(long ms) {
        // Returns -1 for no segments, for 0 or negative times, and for times before the first
        // start or after the last end; assumes segments are sorted by start.
        if (timeDistances == null || timeDistances.size() == 0 || ms <= 0) {
            return -1;
        }
        long sec = ms / 1000;
        if (sec < timeDistances.get(0).startTime || sec > timeDistances.get(timeDistances.size() - 1).endTime) {
            return -1;
        }
        for (int i = 0; i < timeDistances.size(); i++) {
            if (sec >= timeDistances.get(i).startTime && sec < timeDistances.get(i).endTime) {
                return i;
            } else {
                // A time in the gap between segment i and i+1 maps to i+1. With [100,200) and
                // [300,400), 150000 ms gives 0, 250000 gives 1, and 400000 gives -1.
                if (i != timeDistances.size() - 1 && sec >= timeDistances.get(i).endTime && sec < timeDistances.get(i + 1).startTime) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * 播放或者暂停按钮
     */
    private void updatePlayButton(boolean play) {
        // Keeps glView's tag and the button icon in step: 1 with the pause icon, 2 with the play
        // icon.
        final int playStatePlaying = 1;
        final int playStatePause = 2;
        if (play) {
            glView.setTag(playStatePlaying);
            playButton.setImageResource(R.drawable.pause);
        } else {
            glView.setTag(playStatePause);
            playButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback(boolean resetTimes) {
        // false is used before a new search and drops all segment data and bars. true keeps them,
        // so the same day can be played again from the ruler.
        if (!resetTimes) {
            events.clear();
            timeDistances.clear();
            selectedIndex = 0;
            recordCoverLayout.removeAllViews();
        }
        // Every call stops polling, releases the replay, hides the video, sets tag 0 and mutes.
        handler.removeCallbacks(progressRunnable);
        player.deattachCamera();
        glView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.play);
        glView.setTag(0);
        player.playSound(false);
        voiceCheckBox.setChecked(false);
        playEnded = false;
    }

    private void seekToCurrentSegment() {
        // Builds the start time from the selected date plus currentTime, moves the ruler there and
        // attaches a new replay via playFromTime.
        long timeStamp = currentTime / 1000;
        CppStruct.STimeDay day = new CppStruct.STimeDay();
        day.year = (short) selectedYear;
        day.month = (byte) selectedMonth;
        day.day = (byte) selectedDay;
        day.hour = Byte.parseByte(TimeView.formatHours(timeStamp));
        day.minute = Byte.parseByte(TimeView.formatMinutes(timeStamp));
        day.second = Byte.parseByte(TimeView.formatSeconds(timeStamp));
        scrollView.scrollTo(timeView.minutesToPixels(timeStamp, true) + timeView.getSpace(), 0);
        Log.i("RemotePlayBackActivity", "第一段开始的时间: " + formatDay(day));
        playFromTime(day);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.deattachCamera();
        handler.removeCallbacks(progressRunnable);
    }


    /**
     * Created with the activity, so it runs on the Looper of the thread that builds it. Codes: 1
     * draw bars, 2 search, 3 progress, 4 settle after touch, 5 end of file, 6 show popup, 7
     * network error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    drawRecordSegments();
                    break;
                case 2:
                    searchRecordFiles();
                    break;
                case 3:
                    long timeInSec = msg.arg2;
                    int hours = Integer.parseInt(TimeView.formatHours(timeInSec));
                    int minutes = Integer.parseInt(TimeView.formatMinutes(timeInSec));
                    int seconds = Integer.parseInt(TimeView.formatSeconds(timeInSec));
                    // While the user holds the ruler, progress updates neither scroll it nor
                    // change the time text.
                    if (!isTouching) {
                        scrollView.scrollTo(timeView.minutesToPixels(timeInSec, true) + timeView.getSpace(), 0);
                    }
                    if (! isTouching) {
                        updateTimeText(hours, minutes, seconds);
                    }
                    break;
                case 4:
                    HorizontalScrollView scrollView = (HorizontalScrollView) msg.obj;
                    // Reposts itself every 100 ms until two samples of scrollX agree, then treats
                    // the scroll as finished.
                    if (lastScrollX != scrollView.getScrollX()) {
                        handler.sendMessageDelayed(handler.obtainMessage(4, scrollView), 100);
                        lastScrollX = scrollView.getScrollX();
                        break;
                    }
                    isTouching = false;
                    int segmentIndex = findSegmentIndex(currentTime);
                    Log.i("RemotePlayBackActivity", "handleMessage: 查询返回的时间 checkCurMMisAtTimeSlot == " + segmentIndex);
                    // Dropping outside every segment stops playback but keeps the segments for
                    // another try.
                    if (segmentIndex == -1) {
                        stopPlayback(true);
                        break;
                    }
                    // Dropping in a gap snaps forward, e.g. with [100,200) and [300,400), a drop
                    // at 250 s moves currentTime to 300000.
                    if (timeDistances.get(segmentIndex).startTime * 1000 > currentTime) {
                        currentTime = timeDistances.get(segmentIndex).startTime * 1000;
                    }
                    seekToTime(currentTime);
                    // Resumes only if playback was paused; when stopped, seekToTime has already
                    // started a new replay.
                    resumePlayback();
                    break;
                case 5:
                    stopPlayback(true);
                    break;
                case 6:
                    showCameraPopup(getTitleView());
                    break;
                case 7:
                    ToastUtils.showShortToastSafe(R.string.network_error);
                    stopPlayback(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uses the default-zone calendar; month is 1-based here. set leaves the current milliseconds
     * in place, but /1000 truncates them away. The offset in seconds is added to the result.
     */
    public static long toTimestamp(int year, int month, int day, int hour, int minute, int second, int offset) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(year, month - 1, day, hour, minute, second);
        return gc.getTimeInMillis() / 1000 + offset;
    }

    /**
     * Same conversion as toTimestamp, reading the fields from an STimeDay.
     */
    public static long toTimestampWithOffset(CppStruct.STimeDay st, int offset) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(st.year, st.month - 1, st.day, st.hour, st.minute, st.second);
        return gc.getTimeInMillis()/1000 + offset;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open popup first. Otherwise it releases the camera and finishes. Other
        // keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                player.deattachCamera();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 左上的添加设备
     * @param v 按键的View
     */
    private void showCameraPopup(View v) {
        // Inflates a new full-screen popup each call, replacing any earlier popupWindow reference.
        View view;
        view = getLayoutInflater().inflate(R.layout.activity_remote_play_back, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        //选择日期
        RelativeLayout Rel_endTime = (RelativeLayout) view.findViewById(R.id.Rel_endTime);
        endTimeText = (TextView) view.findViewById(R.id.endTime);
        // The popup's date starts as the current date; changing it there does not search until a
        // channel is picked.
        endTimeText.setText(curDateText.getText().toString());
        Rel_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endTimeText, false);
            }
        });
        expandListView = (AnimatedExpandableListView) view.findViewById(R.id.remote_expand_listview);
        //下拉折叠listview
        if (!popupWindow.isShowing()) {
            try {
                popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
            } catch (Exception e) {
                handler.removeMessages(6);
                handler.sendEmptyMessageDelayed(6, 100);
                return;
            }
        }
        view.findViewById(R.id.pop_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        expandAdapter = new CameraExpandableAdapter(this);
        // Groups come from devices saved in the database; the adapter is built fresh for each
        // popup.
        loadDevicesIntoList();
        expandAdapter.setGroups(expandDataList);
        expandListView.setAdapter(expandAdapter);
        expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent,View v,int groupPosition,long id) {
                ImageView img_arrow = (ImageView) v.findViewById(R.id.img_arrow);
                if(!expandListView.isGroupExpanded(groupPosition)){
                    img_arrow.setImageResource(R.drawable.expand);
                }else {
                    img_arrow.setImageResource(R.drawable.noexpand);
                }
                // Only swaps the arrow icon; false lets the list do its normal expand or collapse.
                return false;
            }
        });
        // Same object as expandDataList, so refills from onConnect are seen by the child click
        // handler.
        final List<ExpandDataBean> groupList = expandDataList;
        expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Stops any search still running on the previously selected node before switching
                // channel.
                if(selectedChild != null) {
                    NetDevManager.getInstance().searchRecordFileStop(selectedChild.nodeID);
                }
                selectedChild = groupList.get(groupPosition).camList.get(childPosition);
                // The popup date, in dash form, becomes the selected date; message 2 then searches
                // that channel for that day.
                String[] ymd = endTimeText.getText().toString().trim().split("-");
                selectedYear = Integer.parseInt(ymd[0]);
                selectedMonth = Integer.parseInt(ymd[1]);
                selectedDay = Integer.parseInt(ymd[2]);
                curDateText.setText(endTimeText.getText().toString());
                handler.sendEmptyMessage(2);
                popupWindow.dismiss();
                return false;
            }
        });
    }

    @Override
    public void onFetch(java.util.ArrayList<CppStruct.SAvEvent> arrayList) {
        // Batches are appended until onEnd converts them.
        Log.i("RemotePlayBackActivity", "onFetch: " + arrayList.size());
        if(!events.contains(arrayList)){
            events.addAll(arrayList);
        }
    }


    @Override
    public void onEnd() {
        // With no events it only shows a toast; earlier bars were already removed when the search
        // started.
        if(events.size() == 0) {
            ToastUtils.showShortToastSafe(R.string.no_remote_recod);
            return ;
        }
        timeDistances.clear();
        for(int i = 0; i < events.size(); i++) {
            TimeDistance timeDistance = new TimeDistance();
            Log.i("RemotePlayBackActivity", "onEnd: "+ i +"开始时间 --> " + formatDay(events.get(i).stBeginTime));
            Log.i("RemotePlayBackActivity", "onEnd: "+ i +"结束时间 --> " + formatDay(events.get(i).stEndTime));
            Log.i("RemotePlayBackActivity", "onEnd: ---------------------------------------");
            // Both values use the same toTimestamp form as timeOffset, so the zone offset cancels,
            // e.g. a begin of 08:30:00 on the selected day gives 30600.
            timeDistance.startTime = toTimestampWithOffset(events.get(i).stBeginTime, getTimeZoneOffset())- timeOffset;
            timeDistance.endTime  = toTimestampWithOffset(events.get(i).stEndTime,getTimeZoneOffset())  - timeOffset;
            // Any non-zero event code is drawn as an alarm segment.
            timeDistance.isAlarm = (events.get(i).event != 0);
            timeDistances.add(timeDistance);
        }
        // Drawing and the start of playback are handed to the Handler as message 1.
        handler.sendEmptyMessage(1);
    }

    private String formatDay(CppStruct.STimeDay stime) {
        // Used only for log text; null prints "Null".
        if (stime == null) {
            return "Null";
        }
        return String.format("%d-%02d-%02d %02d:%02d:%02d",
                stime.year, stime.month, stime.day, stime.hour, stime.minute, stime.second);

    }

    private void updateTimeText(int h, int m, int s) {
        // Shows hours and minutes only; the seconds argument is not used.
        if (curTimeText != null)
            curTimeText.setText(String.format("%02d:%02d", h, m));
    }

    private void setDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        // Writes the date zero-padded and dash-separated, the form that showDatePicker and the
        // popup's child click parse back.
        curDateText.setText(String.format("%d-%02d-%02d", year, month, day));
    }

    @Override
    public void onError(int errCode) {
        // Code 1 only flags the end so progressRunnable can confirm it. Any other code shows a
        // network error and stops playback on the UI thread, keeping the segments.
        if (errCode == 1) {// 文件播放结束
            playEnded = true;
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.showShortToastSafe(R.string.network_error);
                    stopPlayback(true);
                }
            });
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldX, int oldY) {
        // Inside the ruler, excluding getSpace at both ends, scrollX is turned into seconds by
        // pixelsToMinutes and stored in milliseconds. Outside it shows formatTime(0) and leaves
        // currentTime unchanged.
        if (x <= timeView.getSpace() || x >= timeView.getTimewViewWidth()- timeView.getSpace()) {
            curTimeText.setText(formatTime(0));
        } else {
            currentTime = timeView.pixelsToMinutes(x) * 1000;
            curTimeText.setText(formatTime(currentTime));
        }
    }

    private String formatTime(long timeInMillis) {
        // Negative times give an empty string. Only hours and minutes are printed; String.format
        // ignores the extra seconds argument.
        long timeStamp = timeInMillis / 1000;
        if (timeStamp < 0) {
            return "";
        }
        int hours = Integer.parseInt(TimeView.formatHours(timeStamp));
        int minutes = Integer.parseInt(TimeView.formatMinutes(timeStamp));
        int seconds = Integer.parseInt(TimeView.formatSeconds(timeStamp));
        return String.format("%02d:%02d", hours, minutes, seconds);
    }

    /**
     * loadDevicesIntoList 从设备列表中加载通道list
     */
    private void loadDevicesIntoList() {
        DbUtils dbUtils = DatabaseHelper.getDatabase(this);
        List<DevItem> devs = new ArrayList<>();
        // The list is cleared first; if the database read throws, it stays empty.
        expandDataList.clear();
        try {
            devs = dbUtils.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        for(int i = 0; i < devs.size(); i++) {
            NetDevManager.DevNode node = NetDevManager.getInstance().getNode(devs.get(i).getDevID());
            // Only devices with a node in NetDevManager become groups; a group is named by its ID
            // when the device name is empty.
            if(node != null) {
                ExpandDataBean dataBean = new ExpandDataBean();
                dataBean.nodeID = node.getDevID();
                dataBean.online = node.isReady();
                dataBean.errCode = node.getLastErrCode();
                if(node.getDevName().equals("")) {
                    dataBean.name = node.getDevID();
                } else{
                    dataBean.name = node.getDevName();
                }
                // One child per camera, channel numbers 0 to getCamNum() - 1.
                for(int j = 0; j < node.getCamNum(); j ++) {
                    ChildData data = new ChildData();
                    data.channelNo = j;
                    data.nodeID = node.getDevID();
                    dataBean.camList.add(data);
                }
                expandDataList.add(dataBean);
            }
        }
    }

    @Override
    public void onConnect(String nid, boolean conn) {
        // Rebuilds the device list only while the popup is showing and already has groups, so
        // online states update in place.
        if(popupWindow != null && popupWindow.isShowing() && expandDataList.size() != 0) {
            loadDevicesIntoList();
            expandAdapter.setGroups(expandDataList);
            expandAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String nodeID, String text, int ec) {
        // Errors on other nodes are ignored; for the selected node, message 7 shows a toast and
        // stops playback.
        if(selectedChild != null && (selectedChild.nodeID.equals(nodeID))){
            handler.sendEmptyMessage(7);
        }
    }
    private static int getTimeZoneOffset() {
        // Standard offset of the default zone in seconds, e.g. 28800 for UTC+8; daylight saving is
        // not included.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        return tz.getRawOffset() / 1000;
    }
}
