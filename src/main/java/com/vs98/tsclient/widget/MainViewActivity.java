/*
 * Runs the main live-view screen: a grid of video windows, each an AVPlayer drawing into a GL
 * view, is fed from an ordered list of camera requests (device ID plus channel) one page at a
 * time. The persisted paging state (mFirstIndex, mWindowCount, mSelectedIndex, mCurrentPage,
 * mIsDouble) and the "isPrevew" preference decide which requests reach which windows:
 * layoutWindows and reflowWindows arrange the grid, and openVideoByWnd or openWindow attach a
 * request to a window's player. Handler message 1 starts preview of the current page, and message
 * 5 re-attaches windows when ConnectionMonitor reports a device coming online. Toolbar actions
 * (capture, record, talk, sound, PTZ, stream type) always go to the window at mSelectedIndex.
 * State is saved in onPause and on confirmed exit, and restored in onCreate, which must build the
 * windows before it replays the cached requests.
 */
package com.vs98.tsclient.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gl2jni.GLView;
import com.blankj.utilcode.utils.ConvertUtils;
import com.blankj.utilcode.utils.SPUtils;
import com.blankj.utilcode.utils.ScreenUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.PlaySDK.AVPlayer;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.DevExpandAdapter;
import com.vs98.tsclient.bean.ChildData;
import com.vs98.tsclient.bean.EventEnum;
import com.vs98.tsclient.bean.ExpandDataBean;
import com.vs98.tsclient.bean.RequesetBean;
import com.vs98.tsclient.manager.WndManager;
import com.vs98.tsclient.customview.ConfirmDialog;
import com.vs98.tsclient.customview.PTZDirePanel;
import com.vs98.tsclient.customview.GLSurfaceViewItemRel;
import com.vs98.tsclient.customview.OutContainer;
import com.vs98.tsclient.customview.PTZview;
import com.vs98.tsclient.customview.PlayStateInfoBar;
import com.vs98.tsclient.customview.ViewCountPopup;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.other.DialogManager;
import com.vs98.tsclient.server.ConnectionMonitor;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.ObjectPrefs;
import com.vs98.tsclient.e.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainViewActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
                   NetDevManager.CBOnMessage, GLSurfaceViewItemRel.ItemRelListener,
                   OutContainer.OnSlideListener, ConnectionMonitor.ConnectionListener {

    private final static String LOG_TAG = "MainViewActivity";
    /**
     * Position of the highlighted window within the current page, from 0 to mWindowCount - 1; it
     * indexes mWindowList and is persisted as "gSelWnd".
     */
    private int mSelectedIndex = 0;
    /**
     * Index into mRequesets of the request shown in window 0 of the current page; window i shows
     * request mFirstIndex + i.
     */
    private int mFirstIndex = 0;
    /**
     * One-based page number shown in the mTextNum counter as "page/pageCount".
     */
    private int mCurrentPage = 1;
    /**
     * Windows per page; the shown setters use 4, 9 or 16, and it must be a perfect square because
     * layoutWindows takes its square root as the number of visible rows and columns.
     */
    private int mWindowCount = 4;
    /**
     * Number of PlayWindow objects created once in initWindows; also the request count at which
     * the zoom index switches formula.
     */
    private final int MAX_WND_COUNT = 16;
    /**
     * One-based position of the zoomed window's request in the full list; computed on zoom-in and
     * persisted as "zoomPageIndex".
     */
    private int mZoomPageInedx = 1;
    /**
     * True while one window fills mContainerPlay on its own instead of the grid; persisted as
     * "gZoom".
     */
    private boolean mIsDouble = false;
    /**
     * Connectivity monitor created in onResume and stopped and released in onPause, so at most one
     * runs at a time.
     */
    private ConnectionMonitor mTask;
    private DrawerLayout mDrawerLayout;
    ExpandableListView mExListView;
    PopupWindow mPopupWindow;
    List<ExpandDataBean> mDatas;
    private NetDevManager mNetDevManager;
    private Button mBtnStartPreview;
    /**
     * Whether PTZ mode is on; selectWindow passes it back to updatePtzPanel so the mode follows
     * the selection to the new window.
     */
    private boolean mPTZ_ON;
    private CheckBox mTypeChangerButton;
    RequesetBean mRequesetBean; //临时存储选择的摄像机
    DevExpandAdapter mAdapter;
    /**
     * Ordered requests that the pages are cut from; cached through ObjectPrefs under
     * "conf"/"requstvideo" while preview is on.
     */
    private List<RequesetBean> mRequesets = new ArrayList<>();
    /**
     * Holds the MAX_WND_COUNT windows in creation order; each view's setIndex matches its position
     * here, so the idx values that gesture callbacks pass can be used as indexes into this list.
     */
    private List<PlayWindow> mWindowList = new ArrayList<>();
    /**
     * Set after the user refuses a permission; checkPermissions then shows a hint dialog instead
     * of asking again.
     */
    private boolean mPermissionDenied = false;
    /**
     * Set once every media directory has been created; until then each resume repeats the check.
     */
    private boolean mPermissionGranted = false;
    /**
     * Requested together under request code 0, the code onRequestPermissionsResult handles.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
    };

    //region 主视窗控件
    private TextView mTextNum;
    private CheckBox mCBScreenRecord;
    private ImageView mIvCapture;
    private CheckBox mCBPlayBack;
    private CheckBox mCBVoiceOpen;
    private ImageView mIvPanoramic;
    /**
     * Holds either the eight row layouts of the grid or one zoomed window, and reports page slides
     * through onSlide.
     */
    private OutContainer mContainerPlay;
    private PTZview mPTZview;
    private LinearLayout mLLMonitor;
    private ImageView mIvAnchor;
    private ImageView mIvDecorativeLine;
    private LinearLayout mLLBottomBar;
    private CoordinatorLayout mMainView;
    private NavigationView mNavigationView;
    private CheckBox mTalk;

    /**
     * 主视图窗口布局LayoutParams
     */
    private LinearLayout.LayoutParams mWindowLayoutParams;
    /**
     * Overwritten by every createWindow call, so after initWindows this field and
     * mWindowLayoutParams hold the instances made for the last window; clearWindowViews then
     * applies those same objects to every window.
     */
    private RelativeLayout.LayoutParams mWindowInfoBarParams;
    //endregion

    /**
     * 窗口布局
     */
    private List<LinearLayout> mLayouts;

    /**
     * Popup for choosing 4, 9 or 16 windows; its dismiss listener unchecks the toggle button.
     */
    private ViewCountPopup mViewCountPopup;
    private ImageView mIvStartUp;

    /**
     * Creates the screen, then restores the saved paging state and reopens the cached requests.
     * bindViews must run before initWindows, which uses mContainerPlay, mPTZview,
     * mTypeChangerButton and mTextNum. initWindows must run before openVideoByWnd, which indexes
     * mWindowList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while video is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_view);
        // Paired with the unregister call in onDestroy; events arrive on the main thread in
        // onEventMainThread.
        EventBus.getDefault().register(this);//注册EventBus
        ToastUtils.init(false);
        mIvStartUp = (ImageView) findViewById(R.id.start_rel);
        mMainView = (CoordinatorLayout) findViewById(R.id.main_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setBackgroundColor(Color.parseColor("#2A2A2A"));
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.setItemTextAppearance(R.style.draw_text_size);
        Resources resource = getResources();
        ColorStateList csl = resource.getColorStateList(R.color.navigation_menu_item_color);
        mNavigationView.setItemTextColor(csl);
        mNavigationView.setItemIconTintList(null);
        startupAnim();
        addVersionName();
        mNetDevManager = NetDevManager.getInstance();
        bindViews();
        setToolbarMsg();
        initWindows();
        // Any failure of the update check is swallowed so that it cannot stop the screen from
        // starting.
        try {
            AppHelper.checkUpdate(this, null);
        } catch (Exception e) {

        }
        // Registers every stored device with NetDevManager through addDev, so the nodes exist
        // before any cached request is attached.
        reloadDevList();
        // Defaults without saved state: zoom index 1, first request 0, page 1, four windows,
        // window 0 selected, not zoomed.
        mZoomPageInedx = mConfig.getInt("zoomPageIndex", 1);
        mFirstIndex = mConfig.getInt("gIndexOfList", 0);
        mCurrentPage = mConfig.getInt("pageIndex", 1);
        mWindowCount = mConfig.getInt("gWndNum", 4);
        mSelectedIndex = mConfig.getInt("gSelWnd", 0);
        mIsDouble = mConfig.getBoolean("gZoom", false);
        // Null when nothing has been cached yet, in which case the list stays empty and no window
        // opens.
        List<RequesetBean> requests = (List<RequesetBean>) ObjectPrefs.getObject("conf", "requstvideo"); //取出缓存
        mRequesets.clear();
        if (null != requests) {
            Iterator<RequesetBean> requesetBeanIterator = requests.iterator();
            while (requesetBeanIterator.hasNext()) {
                RequesetBean requesetBean = requesetBeanIterator.next();
                mRequesets.add(requesetBean);
            }

        }
        /*打开缓存的请求*/
        for (int i = 0; i < (mRequesets.size() < mWindowCount ? mRequesets.size() : mWindowCount); i++) {
            openVideoByWnd(i, mFirstIndex + i);
        }
        // setChecked does not fire the checkbox's OnClickListener, so this restores the button
        // state without starting or stopping preview.
        mCBPlayBack.setChecked(mConfig.getBoolean("isPrevew", false));
        selectWindow(mSelectedIndex);

    }

    /**
     * 在侧边栏中显示版本号
     */
    private void addVersionName() {
        // Adds a version label to the drawer, placed by fixed margins of 74 dp and 420 dp inside
        // the NavigationView.
        TextView versionTv = new TextView(this);
        versionTv.setTextSize(12);
        versionTv.setTextColor(Color.WHITE);
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        versionTv.setText(getString(R.string.version_code) + "  " + packageInfo.versionName);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ConvertUtils.dp2px(74);
        params.topMargin = ConvertUtils.dp2px(420);
        versionTv.setLayoutParams(params);
        mNavigationView.addView(versionTv);
    }

    /**
     * An alpha animation from 1 to 1 causes no visible fade and acts as a one-second timer: the
     * splash image is shown and the main view hidden when it starts, and the two swap when it
     * ends.
     */
    private void startupAnim() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
        alphaAnimation.setDuration(1000);
        mIvStartUp.setAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIvStartUp.setVisibility(View.VISIBLE);
                mMainView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIvStartUp.setVisibility(View.GONE);
                mMainView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Called on every resume. While any permission is missing, it asks once and, after a refusal,
     * shows a hint dialog. Once all are held, it dismisses that dialog and keeps retrying
     * directory creation until it succeeds.
     */
    private void checkPermissions() {
        if (!PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            if (mPermissionDenied) {
                //提示开启权限
                DialogManager.getInstance().buildDialog(this, R.string.permission_hint, 0).show();
            } else {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
            }
        } else {
            if (!mPermissionGranted) {
                DialogManager.getInstance().dismiss();
                mPermissionGranted = areAllChecksPassed();
            }
        }
    }

    /**
     * Returns false at the first media directory that cannot be created, so later media types are
     * not attempted in that call.
     */
    private boolean areAllChecksPassed() {
        for (AppHelper.MediaType type : AppHelper.MediaType.values()) {
            String mediaPath = AppHelper.getMediaPath(type);
            if (!AppHelper.createDir(mediaPath)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the controls and wires their listeners. It also registers this activity as
     * NetDevManager's message callback.
     */
    public void bindViews() {
        mContainerPlay = (OutContainer) findViewById(R.id.content_main_view);
        mContainerPlay.setContainerSlideCB(this);
        mTypeChangerButton = (CheckBox) findViewById(R.id.btn_type_change);

        mTextNum = (TextView) findViewById(R.id.text_pointer);
        mTextNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getPageCount returns -1 when preview is off or no request exists, so counter
                // text such as "1/-1" is blanked instead of shown.
                if (s.toString().contains("-1")) {
                    mTextNum.setText("");
                }
            }
        });
        mCBScreenRecord = (CheckBox) findViewById(R.id.lu_video);
        mIvCapture = (ImageView) findViewById(R.id.Capture);
        mTalk = (CheckBox) findViewById(R.id.btn_talk);
        mCBPlayBack = (CheckBox) findViewById(R.id.btn_close);
        mCBVoiceOpen = (CheckBox) findViewById(R.id.play_sound);
        mIvPanoramic = (ImageView) findViewById(R.id.ptz);
        mPTZview = (PTZview) findViewById(R.id.pztPanel);
        mLLMonitor = (LinearLayout) findViewById(R.id.main_panel);
        mIvAnchor = (ImageView) findViewById(R.id.code);
        mIvDecorativeLine = (ImageView) findViewById(R.id.decorative_line);
        mLLBottomBar = (LinearLayout) findViewById(R.id.fun_bar);

        mIvCapture.setOnClickListener(this);
        mCBScreenRecord.setOnClickListener(this);
        mIvPanoramic.setOnClickListener(this);
        mTypeChangerButton.setOnClickListener(this);
        // Sound applies only to the selected window; selectWindow mutes the window it leaves and
        // applies this checkbox to the one it enters.
        mCBVoiceOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlayWindow playWindow = mWindowList.get(mSelectedIndex);
                playWindow.player.playSound(isChecked);
            }
        });
        mIvAnchor.setOnClickListener(this);
        mTalk.setOnClickListener(this);
        // Toggles preview. The stored "isPrevew" flag, not the checkbox (which the click has
        // already flipped), decides between starting and stopping. With no requests, the button is
        // forced off.
        mCBPlayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRequesets.size() == 0) {
                    mCBPlayBack.setChecked(false);
                    mConfig.putBoolean("isPrevew", false);
                    return;
                }
                if (mConfig.getBoolean("isPrevew", false)) {
                    closeAllWindows();
                    mCBPlayBack.setChecked(false);
                    mConfig.putBoolean("isPrevew", false);
                } else {
                    // Zooming out first lets message 1 open the request pages into the full grid
                    // instead of behind one enlarged window.
                    if (mIsDouble) {
                        toggleZoom();
                    }
                    // Preview starts through handler message 1, which picks the page, opens its
                    // windows and marks preview on.
                    handler.sendEmptyMessage(1);
                }
            }
        });
        mNetDevManager.setMessageCB(this);
    }

    /**
     * Re-sizes the play area and shows or hides the surrounding controls whenever the device
     * rotates.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(ScreenUtils.isLandscape());
    }

    /**
     * In landscape the container takes the full display height and the window goes fullscreen. In
     * portrait its height is 0.9 of the display width, e.g. a width of 1080 px gives 972 px.
     */
    private void applyOrientation(boolean landscape) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        linearparams.height = dm.heightPixels;
        if (!landscape) {
            linearparams.height = (int) (dm.widthPixels * 0.9);
        }
        setFullscreenFlag(landscape);
        setChromeVisible(landscape);
        mContainerPlay.setLayoutParams(linearparams);
    }

    /**
     * In portrait, the PTZ view and the monitor toolbar are kept mutually exclusive; whichever the
     * PTZ view's visibility leaves free is shown. In landscape the title, line, toolbar and bottom
     * bar are all hidden.
     */
    private void setChromeVisible(boolean landscape) {
        if (!landscape) {
            mIvDecorativeLine.setVisibility(View.VISIBLE);
            mLLBottomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.main_view_title).setVisibility(View.VISIBLE);
            if (mPTZview.getVisibility() == View.VISIBLE) {
                mLLMonitor.setVisibility(View.GONE);
            } else {
                mLLMonitor.setVisibility(View.VISIBLE);
            }

        } else {
            findViewById(R.id.main_view_title).setVisibility(View.GONE);
            mIvDecorativeLine.setVisibility(View.GONE);
            mLLMonitor.setVisibility(View.GONE);
            mLLBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on a copy of the window attributes and writes them back,
     * since changing the flags alone does not reach the window.
     */
    private void setFullscreenFlag(boolean landscape) {
        final WindowManager.LayoutParams winParams = getWindow().getAttributes();
        if (landscape) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(winParams);
    }

    /**
     * Sets up the title bar. The left icon opens the drawer and unchecks every menu item so that
     * none appears selected. The right icon opens the device popup in button mode with idx -1,
     * since no window is targeted.
     */
    private void setToolbarMsg() {
        ImageView letfImg = (ImageView) findViewById(R.id.tsclient_left_img);
        ImageView rightImg = (ImageView) findViewById(R.id.tsclient_right_img);
        TextView titleTv = (TextView) findViewById(R.id.tsclient_middle_text);
        letfImg.setImageResource(R.drawable.toolbar_letf_icon);
        rightImg.setImageResource(R.drawable.add_dev_m);
        titleTv.setText(getResources().getString(R.string.main_view));
        letfImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
                for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
                    mNavigationView.getMenu().getItem(i).setChecked(false);
                }
            }
        });
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDevPopup(true, -1);
            }
        });
    }

    /**
     * REFRESHPOPDATA rebuilds the device list, which has an effect only while the device popup is
     * showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventEnum event) {
        if (null != event) {
            switch (event) {
                case REFRESHPOPDATA:
                    refreshDevices();
                    break;
            }
        }
    }
    /**
     * Request code 3 comes back from ManageDevActivity opened from the drawer, carrying the
     * deleted devices in "delDevList". Any request that points at a deleted device closes all
     * windows and stops preview. Matches are collected first and removed after the loop, because
     * removing from mRequesets while iterating it would throw ConcurrentModificationException.
     * Code 4 comes from the popup's manage button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {
            if (null != data) {
                List<DevItem> list = (List<DevItem>) data.getSerializableExtra("delDevList");
                List<RequesetBean> removeList = new ArrayList<>();
                for (RequesetBean q : mRequesets) {
                    for (int i = 0; i < list.size(); i++) {
                        if (q.devID.equals(list.get(i).getDevID())) {
                            closeAllWindows();
                            mCBPlayBack.setChecked(false);
                            mConfig.putBoolean("isPrevew", false);
                            if (!removeList.contains(q)) {
                                removeList.add(q);
                            }
                        }
                    }
                }
                mRequesets.removeAll(removeList);
                removeList.clear();
            }
        }
        if (requestCode == 4) {
            refreshDevices();
        }
    }
    /**
     * Acts only while the device popup is showing. It rebuilds the device list, then keeps only
     * the requests whose device is still in the database. If the query fails, devlist stays null,
     * the kept list is empty, and all requests are cleared.
     */
    public void refreshDevices() {
        if (null != mPopupWindow && mDatas != null && mPopupWindow.isShowing()) {
            reloadDevList();
            mAdapter.setData(mDatas);
            mAdapter.notifyDataSetChanged();
           /*
          删除设备后，如果正在显示的视频与删除的设备有关，那么需要清理。
            */
            DbUtils db = DatabaseHelper.getDatabase(this);
            List<DevItem> devlist = null;
            try {
                devlist = db.findAll(DevItem.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
            List<RequesetBean> list = new ArrayList<>();
            if (devlist != null && mRequesets != null) {
                for (RequesetBean q : mRequesets) {
                    for (DevItem item : devlist) {
                        if (q.devID.equals(item.getDevID()))
                            list.add(q);
                    }
                }
            }
            mRequesets.clear();
            mRequesets.addAll(list);
            if (mRequesets.size() == 0) {
                mCBPlayBack.setChecked(false);
                mConfig.putBoolean("isPrevew", false);
                closeAllWindows();
                return;
            }
            // While previewing, windows are closed and preview restarts, so the pages are rebuilt
            // from the pruned request list.
            if (mConfig.getBoolean("isPrevew", false)) {
                closeAllWindows();
                handler.sendEmptyMessage(1); // 预览
            }

            mTextNum.setText(mCurrentPage + "/" + getPageCount());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_view, menu);
        return true;
    }


    /**
     * Opens the chosen screen and closes the drawer. Device management uses request code 3 so that
     * onActivityResult can drop requests for deleted devices.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.manage_dev:
                startActivityForResult(new Intent(this, ManageDevActivity.class),
                        3);
                break;
            case R.id.pwd_menu:
                startActivity( new Intent(this, PwdActivity.class));
                break;
            case R.id.nav_camera:
                startActivity(new Intent(this, LocalMediaActivity.class));
                break;
            case R.id.nav_gallery:
                Intent in = new Intent(this, LocalVideokActivity.class);
                startActivity(in);
                break;
            case R.id.nav_other:
                startActivity(new Intent(this, RemotePlayBackActivity.class));
                break;
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    //region 点击事件
    @Override
    public void onClick(View v) {
        // Dispatches toolbar clicks. Every action targets the window at mSelectedIndex, whose
        // player is always present because all windows are created in initWindows.
        int id = v.getId();

        switch (id) {
            case R.id.btn_type_change:
                // Passes the current count so that the popup can show it against the toggle
                // button.
                mViewCountPopup.toggleAt(mTypeChangerButton, mWindowCount);
                break;
            case R.id.Capture:
                PlayWindow playWindow = mWindowList.get(mSelectedIndex);
                // The player saves the picture under the path for the picture media type.
                playWindow.player.takePicture(AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_PICTURE));
                break;
            case R.id.code:
                showCodePopup(mIvAnchor);
                break;
            case R.id.btn_talk:
                // The click has already checked the box; if the player refuses to start talking,
                // the box is set back to unchecked.
                boolean toTalk = false;
                if (mTalk.isChecked()) {
                    if (mWindowList.get(mSelectedIndex).player.toTalk(true)) {
                        toTalk = true;
                    }
                    mTalk.setChecked(toTalk);
                } else {
                    mWindowList.get(mSelectedIndex).player.toTalk(false);
                    mTalk.setChecked(false);
                }
                break;
            case R.id.lu_video://录像
                PlayWindow recordWindow = mWindowList.get(mSelectedIndex);
                // The returned value becomes the window's recording flag, which closeWindow reads
                // to stop recording and selectWindow reads to set this checkbox.
                recordWindow.recording = recordWindow.player.videoRecord(
                        AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO),
                        AppHelper.getMediaPath(AppHelper.MediaType.VS98_MEDIA_VIDEO_PIC)
                );

                mCBScreenRecord.setChecked(recordWindow.recording);

                break;
            case R.id.ptz: //云台
                // PTZ needs a playing window whose device node reports PTZ support for that
                // channel; otherwise a toast is shown and nothing changes.
                if (mWindowList.get(mSelectedIndex).isPlayerValid()) { //判断当前选中窗口是否有视频，有开始云台控制
                    String devid = mWindowList.get(mSelectedIndex).request.devID;
                    if (!mNetDevManager.getNode(devid).isSuppPTZ(mWindowList.get(mSelectedIndex).request.channelNo)) {
                        ToastUtils.showShortToastSafe(R.string.no_zc_yuntai);
                        break;
                    }
                    // Zooms the selected window in, with the same steps toggleZoom uses for
                    // zoom-in, before the PTZ panel is toggled.
                    if (!mIsDouble) {
                        //将窗口放至容器中
                        clearWindowViews();
                        mContainerPlay.addView(mWindowList.get(mSelectedIndex).view, new RelativeLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        ));
                        if (mPTZ_ON) {
                            mWindowList.get(mSelectedIndex).ptzPanel.setListener(ptzListener);
                            mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.VISIBLE);
                        }
                        // With fewer than 16 requests, e.g. page 2, four windows and window 0,
                        // this gives (2-1)*4+0+1 = 5; with more, it counts from mFirstIndex
                        // instead.
                        if (mRequesets.size() < MAX_WND_COUNT) {
                            mZoomPageInedx = (mCurrentPage - 1) * mWindowCount + mSelectedIndex + 1;
                        } else {
                            mZoomPageInedx = mFirstIndex + mSelectedIndex + 1;
                        }
                        // While zoomed, the counter shows the window's position on the page, e.g.
                        // "2/4", instead of the page number.
                        mTextNum.setText(mSelectedIndex + 1 + "/" + mWindowCount);
                        mIsDouble = !mIsDouble;
                        mContainerPlay.setDoubleFlag(mIsDouble);
                        selectWindow(mSelectedIndex);
                    }
                    // Toggles PTZ mode, turning it on when the PTZ view is currently hidden.
                    updatePtzPanel(mPTZview.getVisibility() != View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns PTZ mode on only when asked and the selected window is playing. Any other call hides
     * the PTZ view, restores the monitor toolbar, detaches the panel listener and clears mPTZ_ON.
     * In landscape it returns at once, leaving mPTZ_ON as it was.
     */
    private void updatePtzPanel(boolean visible) {
        if (ScreenUtils.isLandscape()) {
            return;
        }
        if (visible && mWindowList.get(mSelectedIndex).isPlayerValid()) {
            if (mPTZview.getVisibility() != View.VISIBLE) {
                mPTZview.setVisibility(View.VISIBLE);
                mLLMonitor.setVisibility(View.GONE);
            }
            mWindowList.get(mSelectedIndex).ptzPanel.setListener(ptzListener);
            mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.VISIBLE);
            mPTZ_ON = true;
            return;
        }
        if (mPTZview.getVisibility() != View.GONE) {
            mPTZview.setVisibility(View.GONE);
            mLLMonitor.setVisibility(View.VISIBLE);
            mWindowList.get(mSelectedIndex).ptzPanel.setListener(null);
            mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.GONE);
        }
        mPTZ_ON = false;
    }
    //endregion

    private void showCodePopup(View v) {

        // Shows a small popup for choosing stream type 0 (the key view) or 1 (the Charactron
        // view), with the current type drawn in the highlight colour.
        LayoutInflater mLayoutInflater = LayoutInflater.from(MainViewActivity.this);
        final View popupcode = mLayoutInflater.inflate(R.layout.popupwind_code, null);
        final PopupWindow popup = new PopupWindow(popupcode, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // Measuring with zero (unspecified) specs yields the content's natural size before
        // display, which the position calculation below needs.
        popupcode.measure(0, 0);
        int popupHeight = popupcode.getMeasuredHeight();
        int popupWidth = popupcode.getMeasuredWidth();
        // A background drawable lets the popup be dismissed by an outside tap.
        popup.setBackgroundDrawable(new BitmapDrawable());

        TextView key = (TextView) popupcode.findViewById(R.id.key);
        TextView Charactron = (TextView) popupcode.findViewById(R.id.Charactron);
        PlayWindow playWindow = mWindowList.get(mSelectedIndex);
        if (playWindow.player.getStreamType() == 0) {
            key.setTextColor(getResources().getColor(R.color.result_points));
            Charactron.setTextColor(getResources().getColor(R.color.black));
        } else {
            key.setTextColor(getResources().getColor(R.color.black));
            Charactron.setTextColor(getResources().getColor(R.color.result_points));
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                PlayWindow playWindow = mWindowList.get(mSelectedIndex);
                if (playWindow.player != null) {
                    closeWindow(mSelectedIndex);
                    // The stream type is changed between closing and reopening; openWindow
                    // attaches the window's stored request again with the new type.
                    playWindow.player.setStreamType(v.getId() == R.id.key ? 0 : 1);
                    openWindow(playWindow);
                }
            }
        };
        key.setOnClickListener(listener);
        Charactron.setOnClickListener(listener);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Centres the popup over the anchor and places its bottom edge at the anchor's top. For
        // example, an anchor at x 100 that is 60 wide with a popup 200 wide gives x = 100 + 30 -
        // 100 = 30.
        int x = location[0] + v.getWidth() / 2 - popupWidth / 2;
        int y = location[1] - popupHeight;
        popup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Handles the request made by checkPermissions. An empty result is ignored; any refusal marks
     * the permissions as denied. A full grant creates the media directories if that has not yet
     * succeeded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                return;
            }
            if (!PermissionUtils.hasPermissions(grantResults)) {
                mPermissionDenied = true;
            } else {
                if (!mPermissionGranted) {
                    mPermissionGranted = areAllChecksPassed();
                }
            }
        }
    }

    /**
     * Pauses the GL views and stops the monitor, then mutes the selected window. Clearing the
     * sound checkbox also calls its listener, which mutes that window again. The paging state is
     * saved under the same keys onCreate reads. Requests are cached only while preview is on;
     * otherwise the list is emptied and the empty list is cached, so the next start opens nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        for (PlayWindow playWindow : mWindowList) {
            playWindow.view.glView.onPause();
        }

        if (mTask != null) {
            mTask.stopMonitoring();
            mTask = null;
        }
        PlayWindow playWindow = mWindowList.get(mSelectedIndex);
        playWindow.player.playSound(false);
        mCBVoiceOpen.setChecked(false);
        mConfig.putInt("zoomPageIndex", mZoomPageInedx);
        mConfig.putInt("gIndexOfList", mFirstIndex);
        mConfig.putInt("pageIndex", mCurrentPage);
        mConfig.putInt("gWndNum", mWindowCount);
        mConfig.putInt("gSelWnd", mSelectedIndex);
        mConfig.putBoolean("gZoom", mIsDouble);
        mConfig.putBoolean("isPrevew", mCBPlayBack.isChecked());
        if (mCBPlayBack.isChecked()) {
            ObjectPrefs.putObject("conf", "requstvideo", mRequesets);    //缓存mRequesets
        } else {
            mRequesets.clear();
            ObjectPrefs.putObject("conf", "requstvideo", mRequesets);    //缓存mRequesets
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Restarts the connectivity monitor that onPause stopped, rechecks permissions and resumes the
     * GL views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startServerTask();
        checkPermissions();
        for (PlayWindow playWindow : mWindowList) {
            playWindow.view.glView.onResume();

        }
    }

    /**
     * Registers this activity for both callback roles of the monitor; its connect reports arrive
     * in onConnect.
     */
    private void startServerTask() {
        mTask = new ConnectionMonitor(this, this);
        mTask.startMonitoring();
    }


    /**
     * Builds the fixed window structure once and lays out the saved count. Eight rows are created
     * because the four-window layout places the 16 windows at two per row, giving 16 / 2 = 8 rows.
     */
    private void initWindows() {
        mViewCountPopup = new ViewCountPopup(this, mTypeChangerButton);
        mViewCountPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mTypeChangerButton.setChecked(false);
            }
        });
        mLayouts = new ArrayList<>();

        // A zero height with weight 1 lets the visible rows share the container height equally;
        // the hidden rows take no space.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0);
        layoutParams.weight = 1;

        //创建布局
        for (int i = 0; i < 8; i++) {
            mLayouts.add(new LinearLayout(this));//布局
            mLayouts.get(i).setLayoutParams(layoutParams);
            mContainerPlay.addView(mLayouts.get(i));
        }

        //创建窗口
        for (int i = 0; i < MAX_WND_COUNT; i++) {
            createWindow(i);
        }


        mWindowManager = new WndManager();
        mWindowManager.setPtzListener(ptzListener);
        mPTZview.setController(ptzListener);
        mWindowCount = mConfig.getInt("gWndNum", 4);
          /*进入窗口布局*/
        layoutWindows(mWindowCount);
        mTextNum.setText(mCurrentPage + "/" + getPageCount());
    }

    /**
     * 创建窗口
     */
    private void createWindow(int index) {
        // Builds one grid cell: a black GL item view with a state bar along its bottom, a hidden
        // PTZ panel at the bottom right, and an AVPlayer drawing into the item's GL view. setIndex
        // stores the position that gesture callbacks report back.
        final PlayWindow playWindow = new PlayWindow();
        playWindow.view = new GLSurfaceViewItemRel(this);
        mWindowInfoBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWindowLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);//窗口布局参数
        mWindowLayoutParams.weight = 1;
        mWindowLayoutParams.setMargins(1, 1, 1, 1);
        playWindow.infoBar = new PlayStateInfoBar(this);//状态栏
        mWindowInfoBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playWindow.infoBar.setLayoutParams(mWindowInfoBarParams);
        playWindow.view.addView(playWindow.infoBar);
        playWindow.view.setGlViewItemEvent(this);
        playWindow.view.setIndex(index);
        playWindow.view.setBackgroundColor(Color.BLACK);
        playWindow.view.setLayoutParams(mWindowLayoutParams);
        playWindow.ptzPanel = new PTZDirePanel(this);//窗口云台
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        playWindow.ptzPanel.setLayoutParams(params);
        playWindow.ptzPanel.setVisibility(View.GONE);
        playWindow.view.addView(playWindow.ptzPanel);
        playWindow.player = new AVPlayer(playWindow.view.glView, this, 1);
        playWindow.statusText = "";
        mWindowList.add(playWindow);
    }

    /**
     * Closes only the first mWindowCount windows, the ones on the current page.
     */
    private void closeAllWindows() {
        for (int i = 0; i < mWindowCount; i++) {
            closeWindow(i);
        }
    }

    /**
     * Returns a window to its idle state: the camera is detached, any recording and talk are
     * stopped, PTZ mode is switched off for the selected window, and the add icon comes back. The
     * GL view is shrunk to 0 by 0 so that no old frame stays visible. An index beyond the list is
     * caught and logged.
     */
    private void closeWindow(int index) {
        try {
            PlayWindow w = mWindowList.get(index);
            w.player.deattachCamera();
            if (w.recording) {
                w.player.stopRecord();
                w.recording = false;
            }
            if (mTalk.isChecked()) {
                w.player.toTalk(false);
                mTalk.setChecked(false);
            }

            updatePtzPanel(false);
            w.view.setAddImgVisibe(View.VISIBLE);
            w.statusText = "";
            w.infoBar.setHorseInfo(w.statusText);
            w.view.glView.setLayoutParams(new RelativeLayout.LayoutParams(
                    0, 0
            ));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false with nothing changed when selection is not below wndSize. Otherwise it lays
     * out the grid and, when open is true, closes windows and opens requests from startIndex until
     * the list ends. For example, with startIndex 4, four windows and 6 requests, windows 0 and 1
     * get requests 4 and 5, and the loop stops at window 2. True is returned even when some
     * attaches fail.
     */
    private boolean reflowWindows(int startIndex, int wndSize, int selection, boolean open) {
        if (selection >= wndSize) {
            return false;
        }
        layoutWindows(wndSize); // 带播放的话，要先把播放的窗口关掉
        if (open) closeAllWindows();
        if (!open) {
            return true;
        }
        for (int i = 0; i < wndSize; i++) {
            if (i + startIndex >= mRequesets.size()) {
                return true;
            }
            openVideoByWnd(i, i + startIndex);
        }

        return true;
    }

    /*
    打开请求，调整窗口大小
     */
    private boolean openVideoByWnd(int wndIndex, int requesetIndex) {
        // Returns false when there are no requests, no windows, or requesetIndex is past the end
        // of the list.
        if (mRequesets.size() == 0) {
            return false;
        }
        if (mWindowList.size() == 0) {
            return false;
        }
        if (mRequesets.size() - 1 < requesetIndex) {
            return false;
        }
        final PlayWindow playWindow = mWindowList.get(wndIndex);
        RequesetBean requesetBean = mRequesets.get(requesetIndex);

        // If any window is already playing the same device and channel, the call reports success
        // without touching the target window, so one camera is not attached twice.
        for (PlayWindow w : mWindowList) {
            if (requesetBean.devID != null && w.request != null && w.request.devID != null && w.request.devID.equals(requesetBean.devID)
                    && w.request.channelNo == requesetBean.channelNo && w.isPlayerValid()) {
                return true;  // 已经有同样的请求正在播放
            }
        }
        // The fields are copied into the window's own request object, so later edits to the list
        // entry do not change what the window shows.
        playWindow.request.devID = requesetBean.devID;
        playWindow.request.channelNo = requesetBean.channelNo;
        playWindow.request.wndIndex = requesetBean.wndIndex;

        if (mConfig.getBoolean("isPrevew", false))
            playWindow.statusText = getResources().getString(R.string.huoqu_video);
        else
            playWindow.statusText = "";

        playWindow.infoBar.setHorseInfo(playWindow.statusText);
        Log.i(LOG_TAG, "openVideoByWnd: devID = " + requesetBean.devID + "  channelNo = " + requesetBean.channelNo + " requesetBean.wndIndex = " + requesetBean.wndIndex);
        // The error callback can run off the UI thread, so the state bar update is posted with
        // runOnUiThread. On a failed attach, false is returned and the "getting video" text stays
        // shown.
        if (!playWindow.player.attachCamera(playWindow.request.devID, playWindow.request.channelNo, new NetDevManager.CBPlayState() {
            @Override
            public void onError(int event) {
                playWindow.statusText = getResources().getString(R.string.huoqu_video_erroy);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playWindow.infoBar.setHorseInfo(playWindow.statusText);
                    }
                });
            }
        })) {
            return false;
        }
        playWindow.player.playSound(mCBVoiceOpen.isChecked());
        // wndIndex is overwritten with the window actually used, replacing the value copied from
        // the request.
        playWindow.request.wndIndex = wndIndex;
        playWindow.statusText = "";
        playWindow.infoBar.setHorseInfo(playWindow.statusText);

        // Restores the full size that closeWindow took away by shrinking the view to 0 by 0.
        playWindow.view.glView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        playWindow.view.hideAddImage();
        return true;
    }

    /**
     * Moves the highlight. An index below zero or above mWindowCount falls back to window 0. The
     * window being left loses talk, sound and its PTZ listener, while the new one gets the record
     * state, the sound setting and the current PTZ mode.
     */
    private void selectWindow(int index) {
        if (index < 0 || index > mWindowCount) {
            index = 0;
        }
        for (int i = 0; i < mWindowCount; i++) {
            if (i == index) {
                mWindowList.get(index).view.setBackgroundResource(R.drawable.choose_square);
            } else {
                mWindowList.get(i).view.setBackgroundColor(Color.BLACK);
            }
        }

        if (index != mSelectedIndex) {
            PlayWindow playWindow = mWindowList.get(mSelectedIndex);
            playWindow.player.toTalk(false);
            mTalk.setChecked(false);
            playWindow.view.setBackgroundColor(Color.BLACK);
            playWindow.view.setGlViewItemEvent(this);
            playWindow.player.playSound(false);
            playWindow.ptzPanel.setListener(null);
        }
        mWindowList.get(index).view.setBackgroundResource(R.drawable.choose_square);
        mSelectedIndex = index;

        PlayWindow playWindow = mWindowList.get(mSelectedIndex);
        mCBScreenRecord.setChecked(playWindow.recording);
        playWindow.player.playSound(mCBVoiceOpen.isChecked());
        updatePtzPanel(mPTZ_ON);
    }

    /**
     * 设置窗口
     */
    void setWindowCount(int count) {
        // Changes the window count while keeping the selected request on screen. For example,
        // first index 4 and selection 1 give absolute index 5: a count of 9 makes the selection 5
        // on a page starting at 0 (page 1), while a count of 4 makes the selection 1 on a page
        // starting at 4 (page 2).
        if (count == mWindowCount) { // 相同的不做处理
            return;
        }
        int index = mFirstIndex + mSelectedIndex;
        int currentWindowIndex = index % count;
        int currentFirstIndex = index - currentWindowIndex;
        // A first index at or past the number of requests falls back to the first page.
        if (currentFirstIndex >= mRequesets.size()) {
            currentFirstIndex = 0;
        }

        // Re-syncs the play button from the stored flag, because reflowWindows opens videos only
        // when preview is on.
        mCBPlayBack.setChecked(mConfig.getBoolean("isPrevew", false));
        // currentWindowIndex is a remainder of division by count, so reflowWindows' first check
        // always passes here.
        if (reflowWindows(currentFirstIndex, count, currentWindowIndex, mCBPlayBack.isChecked())) { // 窗口重新布局成功，才认为有效
            mFirstIndex = currentFirstIndex;
            mWindowCount = count;
            mSelectedIndex = currentWindowIndex;
            mCurrentPage = currentFirstIndex / mWindowCount + 1;
            selectWindow(mSelectedIndex);
        }
        mTextNum.setText(mCurrentPage + "/" + getPageCount());
    }


    /**
     * Detaches every window view from its row and every row from the container, so that a view can
     * be added to a new parent without already having one. Each window gets the shared grid
     * parameters again, and each PTZ panel is hidden.
     */
    private void clearWindowViews() {
        for (LinearLayout layout : mLayouts) {//布局
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
        for (int i = 0; i < MAX_WND_COUNT; i++) {
            PlayWindow playWindow = mWindowList.get(i);
            mWindowInfoBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playWindow.infoBar.setLayoutParams(mWindowInfoBarParams);//状态栏
            playWindow.view.setBackgroundColor(Color.BLACK);
            playWindow.view.setLayoutParams(mWindowLayoutParams);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playWindow.ptzPanel.setLayoutParams(params);//窗口云台;
            playWindow.ptzPanel.setVisibility(View.GONE);

        }

        // Also removes a zoomed window that was added directly to the container.
        mContainerPlay.removeAllViews();
    }


    /**
     * 布局窗口
     */
    private void layoutWindows(int count) {
        // Puts window i into row i / sqrt(count) and shows the first sqrt(count) rows. With count
        // 4, windows 0 and 1 fill row 0 and 2 and 3 fill row 1, while rows 2 to 7 hold the rest
        // hidden. With count 9, three rows of three show and rows 3 to 5 stay hidden.
        clearWindowViews();
        for (int i = 0; i < MAX_WND_COUNT; i++) {
            PlayWindow playWindow = mWindowList.get(i);
            mLayouts.get(i / (int) Math.sqrt(count)).addView(playWindow.view);

        }
        for (int i = 0; i < 8; i++) {
            mContainerPlay.addView(mLayouts.get(i));//布局
        }

        for (int i = 0; i < (int) Math.sqrt(count); i++) {
            mLayouts.get(i).setVisibility(View.VISIBLE);
        }
        // Stores the mWindowCount field, not the count argument, so the stored value changes only
        // after callers update the field.
        mConfig.putInt("gWndNum", mWindowCount);
    }

    /**
     * Back first closes the device popup if it is showing. Otherwise it asks for confirmation;
     * confirming closes all windows, saves the same state onPause saves, and ends the whole
     * process with System.exit(0).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != mPopupWindow && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                return true;
            }
            new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    closeAllWindows();
                    mConfig.putInt("zoomPageIndex", mZoomPageInedx);
                    mConfig.putInt("gIndexOfList", mFirstIndex);
                    mConfig.putInt("pageIndex", mCurrentPage);
                    mConfig.putInt("gWndNum", mWindowCount);
                    mConfig.putInt("gSelWnd", mSelectedIndex);
                    mConfig.putBoolean("gZoom", mIsDouble);
                    mConfig.putBoolean("isPrevew", mCBPlayBack.isChecked());
                    if (mCBPlayBack.isChecked()) {
                    ObjectPrefs.putObject("conf", "requstvideo", mRequesets);    //缓存mRequesets

                } else {
                    mRequesets.clear();
                    ObjectPrefs.putObject("conf", "requstvideo", mRequesets);    //缓存mRequesets

                }
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                }
            }, R.string.prompt, R.string.confirm_exit);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Holds the activity weakly so that queued messages do not keep a destroyed activity alive; a
     * message that arrives after the activity has been collected is dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainViewActivity> mActivityRef;

        public MainHandler(MainViewActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainViewActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread.
     */
    private MainHandler handler = new MainHandler(this);
    /**
     * Preferences file "conf" holding the paging keys and the "isPrevew" flag; it is set up as a
     * field so that it exists before onCreate reads it.
     */
    private SPUtils mConfig = new SPUtils("conf");

    //为了监听预览是否已在运行
    boolean isInPreview = false;

    /**
     * Runs on the UI thread. Message 1 opens the page starting at mFirstIndex, message 2 updates
     * the start-preview button's count, and message 5 re-attaches the windows of a device that has
     * connected.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {

            case 1:
                // A first index past the end, e.g. after requests were removed, falls back to the
                // first page.
                if (mFirstIndex >= mRequesets.size()) {
                    mFirstIndex = 0;
                }
                // Derives the page from the first index, e.g. mFirstIndex 4 with four windows
                // gives (4+1)/4+1 = 2, and mFirstIndex 0 gives page 1.
                mCurrentPage = (mFirstIndex + 1) / mWindowCount + 1;
                // Page 1 reuses the current layout; other pages lay the grid out again first.
                if (mCurrentPage != 1) {
                    layoutWindows(mWindowCount);

                }
                // Opens at most one page of windows, using the same bound as onCreate.
                for (int i = 0; i < (mRequesets.size() < mWindowCount ? mRequesets.size() : mWindowCount); i++) {
        /*打开视频，并拉到窗口*/
                    openVideoByWnd(i, mFirstIndex + i);
                }

                // Marks preview on and stores it, so that getPageCount and the paging checks see
                // an active preview.
                mCBPlayBack.setChecked(true);
                mConfig.putBoolean("isPrevew", mCBPlayBack.isChecked());

            /*恢复已选择窗口索引*/
                selectWindow(mSelectedIndex);

                mTextNum.setText(mCurrentPage + "/" + getPageCount());

                ObjectPrefs.putObject("conf", "requstvideo", mRequesets);    //缓存mRequesets

                break;
            case 2://开始预览有人上线了
                // arg1 is written into the start-preview button's label while the device popup's
                // button exists.
                if (null != mBtnStartPreview)
                    mBtnStartPreview.setText(getResources().getString(R.string.start_preview, String.valueOf(msg.arg1)));
                break;
            case 5:

                PlayWindow playWindow;
                String devID = (String) msg.obj;
                // isInPreview becomes true after the first successful reopen; from then on, later
                // connect messages skip the grid relayout.
                if (!isInPreview) {
                    layoutWindows(mWindowCount);
                }
                if (devID != null) {
                    for (int i = 0; i < mWindowList.size(); i++) {


                        playWindow = mWindowList.get(i);
                        // Every window whose stored request names the connected device is detached
                        // and reopened with that same request.
                        if (playWindow.request != null && playWindow.request.devID != null
                                && playWindow.request.devID.equals(devID)) {
                            // The window reopens its own request, the one it showed.
                            playWindow.player.deattachCamera(); // its old stream ended with the session
                            if(openWindow(playWindow))
                                isInPreview = true;
                        }
                    }
                }

                if(isInPreview){

                    mCBPlayBack.setChecked(true);
                    mTextNum.setText(mCurrentPage + "/" + getPageCount());
                    // layoutWindows has put all windows back into the grid, so the flag is cleared
                    // and toggleZoom zooms the selected window back in, setting the flag true
                    // again.
                    if (mIsDouble){
                        mIsDouble = false;
                        toggleZoom();
                    }
                    selectWindow(mSelectedIndex);

                }

                break;


        }
    }

    /**
     * The success flag is only logged. The reopen message is posted only while preview is on, and
     * the device list is refreshed in every case.
     */
    @Override
    public void onConnect(String devID, boolean successed) {
        Message msg = handler.obtainMessage();
        msg.what = 5;
        msg.obj = devID;
        Log.d(LOG_TAG, "onConnect: devID = " + devID + " succ = " + successed);
        if (mConfig.getBoolean("isPrevew", false)) { //新上线的设备如果正被预览，需要将其拉到窗口
            handler.sendMessageDelayed(msg, 0);
        }

        refreshDevices();
    }

    @Override
    public void onError(String devID, String from, int errCode) {

    }

    /**
     * If the GL view has a nonzero width and its size differs from the viewport held by its renderer,
     * the tap goes to renderer.resetViewport() and zoom is left unchanged.
     */
    @Override
    public void onDoubleTap(int idx) {
        // Selecting first makes the viewport reset or zoom apply to the tapped window.
        selectWindow(idx);
        final GLView glView = mWindowList.get(mSelectedIndex).view.glView;
        if (glView != null && glView.getWidth() != 0
                && (glView.renderer.viewportWidth != glView.getWidth()
                || glView.renderer.viewportHeight != glView.getHeight())) {
            glView.renderer.resetViewport();
            return;
        }
        // Otherwise the tap zooms the window in, or back out to the grid.
        toggleZoom();
    }

    /**
     * Zooming in clears the grid and adds the selected view alone at full size, shows its PTZ
     * panel if PTZ mode is on, and records the zoom index. Zooming out hides that panel, restores
     * the grid parameters and lays the grid out again. Returns the new zoom state.
     */
    private boolean toggleZoom() {
        if (!mIsDouble) {

            //将窗口放至容器中
            clearWindowViews();
            mContainerPlay.addView(mWindowList.get(mSelectedIndex).view, new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
            if (mPTZ_ON) {

                mWindowList.get(mSelectedIndex).ptzPanel.setListener(ptzListener);
                mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.VISIBLE);
            }
            if (mRequesets.size() < MAX_WND_COUNT) {
                mZoomPageInedx = (mCurrentPage - 1) * mWindowCount + mSelectedIndex + 1;
            } else {
                mZoomPageInedx = mFirstIndex + mSelectedIndex + 1;
            }
            mTextNum.setText(mSelectedIndex + 1 + "/" + mWindowCount);
        } else {
            if (mPTZ_ON) {
                mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.GONE);
            }
            mWindowList.get(mSelectedIndex).view.setLayoutParams(mWindowLayoutParams);//窗口布局参数
            layoutWindows(mWindowCount);
            mTextNum.setText(mCurrentPage + "/" + getPageCount());
        }
        mIsDouble = !mIsDouble;
        mContainerPlay.setDoubleFlag(mIsDouble);
        selectWindow(mSelectedIndex);
        return mIsDouble;
    }

    /**
     * Moves to window mSelectedIndex - direction, e.g. selected 2 with direction 1 gives 1, and
     * ignores moves that land on mWindowCount or below zero. The new window is then shown alone in
     * the container, with its position in the counter.
     */
    @Override
    public void onFling(int idx, int direction) {
        if (mSelectedIndex - direction == mWindowCount || mSelectedIndex - direction < 0) {
            return;
        }
        selectWindow(mSelectedIndex - direction);
        clearWindowViews();
        mContainerPlay.addView(mWindowList.get(mSelectedIndex).view, new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mTextNum.setText(mSelectedIndex + 1 + "/" + mWindowCount);
        selectWindow(mSelectedIndex);
    }

    @Override
    public void onAddClick(int idx) {
        selectWindow(idx);
        if (isWindowPlaying()) {
            return;
        }
        showAddDevPopup(false, idx);
    }

    @Override
    public void onSingleTapConfirmed(int idx) {
        selectWindow(idx);
        if (isWindowPlaying()) {
            return;
        }
        if (ScreenUtils.isLandscape()) {
            mLLBottomBar.setVisibility(View.GONE);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels);
            mContainerPlay.setLayoutParams(linearparams);
        }
    }

    @Override
    public void onSlide(int direction) {
        if (!mConfig.getBoolean("isPrevew", false)) {
            return;
        }
        if (mRequesets.size() == 0) {
            return;
        }
        if (mCurrentPage + direction <= 0) {
            return;
        }
        if (mCurrentPage + direction > getPageCount()) {
            return;
        }
        closeAllWindows();
        if (direction > 0) {
            pageDown();
        } else {
            pageUp();
        }
        mCurrentPage += direction;
        selectWindow(mSelectedIndex);
        mTextNum.setText(mCurrentPage + "/" + getPageCount());
    }

    /**
     * Moves the first index back by one page, clamped at 0, and selects window 0 when the reflow
     * succeeds.
     */
    void pageUp() {
        int index = mFirstIndex - mWindowCount;
        if (index < 0) {
            index = 0;
        }
        Log.i(LOG_TAG, "pageUp: " + index);

        mCBPlayBack.setChecked(mConfig.getBoolean("isPrevew", false));

        if (reflowWindows(index, mWindowCount, 0, mCBPlayBack.isChecked())) {
            mFirstIndex = index;
            mSelectedIndex = 0;
        }
    }


    /**
     * Moves the first index forward by one page; onSlide has already checked that the target page
     * is within the page count.
     */
    void pageDown() {
        int index = mFirstIndex + mWindowCount;
        Log.i(LOG_TAG, "pageDown: " + index);

        mCBPlayBack.setChecked(mConfig.getBoolean("isPrevew", false));

        if (reflowWindows(index, mWindowCount, 0, mCBPlayBack.isChecked())) {
            mFirstIndex = index;
            mSelectedIndex = 0;
        }
    }

    /**
     * Number of pages as ceil(requests / windows), e.g. 5 requests over 4 windows gives 2. Returns
     * -1 when preview is off or the list is empty, which the counter's text watcher blanks.
     */
    private int getPageCount() {
        if (!mConfig.getBoolean("isPrevew", false)) {
            return -1;
        }
        if (mRequesets.size() == 0) {
            return -1;
        }
        return (int) Math.ceil((float) mRequesets.size() / (float) mWindowCount);
    }

    /**
     * Takes a View so that it can serve as a click handler; the two methods below do the same for
     * 9 and 16 windows.
     */
    public void fourWindows(View view) {
        setWindowCount(4);
    }

    public void nineWindows(View view) {
        setWindowCount(9);
    }

    public void sixteenWindows(View view) {
        setWindowCount(16);
    }

    /**
     * 判断请求是否已经在请求列表里
     */
    private boolean containsRequest(RequesetBean requesetBean) {
        // A request matches on device ID and channel number; null never matches.
        if (null == requesetBean) {
            return false;
        }
        for (RequesetBean item : mRequesets) {
            if (item.devID.equals(requesetBean.devID) && item.channelNo == requesetBean.channelNo) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前窗口是否属于播放状态
     *
     * @return true播放 false未播放
     */
    private boolean isWindowPlaying() {
        // The window counts as playing when its player reports a valid port.
        AVPlayer avPlayer = mWindowList.get(mSelectedIndex).player;
        if (null != avPlayer) {
            return avPlayer.isValidPort();
        }
        return false;
    }

    /**
     * Re-attaches the request already stored in the window. Returns false only when that request
     * or the player is missing; once those exist, it returns true whatever attachCamera returns,
     * and the screen is updated only on success.
     */
    private boolean openWindow(final PlayWindow playWindow) {
        if (playWindow.request == null || playWindow.request.devID == null) {
            return false;
        }
        if (playWindow.player == null) {
            return false;
        }

        if (playWindow.player.attachCamera(playWindow.request.devID, playWindow.request.channelNo,
                new NetDevManager.CBPlayState() {
                    @Override
                    public void onError(int event) {
                        playWindow.statusText = getResources().getString(R.string.huoqu_video_erroy);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playWindow.infoBar.setHorseInfo(playWindow.statusText);
                            }
                        });
                    }
                })) {
            playWindow.player.playSound(mCBVoiceOpen.isChecked());

            playWindow.statusText = "";
            playWindow.infoBar.setHorseInfo(playWindow.statusText);
            playWindow.view.glView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            playWindow.view.hideAddImage();
        }
        return true;
    }

    /*******
     * 添加设备弹框
     *
     * @param isButtonChoose true表示点击选择按钮，false表示点击窗口的+号图标
     * @param idx            窗口的序列
     *******/
    public void showAddDevPopup(final boolean isButtonChoose, final int idx) {
        // Opens a full-screen device list in one of two modes. Button mode lets several cameras be
        // checked and applied with the start-preview button. Window mode, from a window's add
        // icon, opens a tapped camera straight away.
        View view = getLayoutInflater().inflate(R.layout.activity_add_dev, null, false);
        Button btn = (Button) view.findViewById(R.id.add_dev_mana);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mExListView = (ExpandableListView) view.findViewById(R.id.custom_expand_listview);
        mBtnStartPreview = (Button) view.findViewById(R.id.add_dev_btn);
        mBtnStartPreview.setText(getResources().getString(R.string.start_preview, String.valueOf(0)));
        View tsclientToolbar = view.findViewById(R.id.pop_title);
        ImageView letfImg = (ImageView) tsclientToolbar.findViewById(R.id.tsclient_left_img);
        ImageView rightImg = (ImageView) tsclientToolbar.findViewById(R.id.tsclient_right_img);
        TextView titleTv = (TextView) tsclientToolbar.findViewById(R.id.tsclient_middle_text);
        rightImg.setImageResource(R.drawable.selector_add_dev_choose);
        titleTv.setText(R.string.devlist);
        letfImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainViewActivity.this, AddDevStepActivity.class);
                startActivity(intent);
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 4 so that onActivityResult refreshes this list when management
                // returns.
                startActivityForResult(new Intent(MainViewActivity.this, ManageDevActivity.class),
                        4);
            }
        });


        mAdapter = new DevExpandAdapter(this, isButtonChoose);
        reloadDevList();

        mAdapter.setData(mDatas);
        // Lets the adapter post messages to dispatchMessage.
        mAdapter.setHandler(handler);
        mExListView.setAdapter(mAdapter);

        if (isButtonChoose) { //选择按钮点击事件
            mBtnStartPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.add_dev_btn) {
                        applySelectedDevices();
                    }
                }
            });
            mAdapter.setSelectMode(false);
        } else {
            mBtnStartPreview.setVisibility(View.GONE);
            mAdapter.setSelectMode(true);
            mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    //region 点击选择就预览视频
                    ChildData childData = mDatas.get(groupPosition).camList.get(childPosition);
                    mRequesetBean = null;
                    mRequesetBean = new RequesetBean();
                    mRequesetBean.devID = childData.nodeID;
                    mRequesetBean.channelNo = childData.channelNo;

                    /*不是预览时清除所有请求*/
                    if (!mConfig.getBoolean("isPrevew", false)) {
                        mRequesets.clear();
                    }
                    if (!containsRequest(mRequesetBean)) {
                        mRequesets.add(mRequesetBean);
                        // When zoomed, the grid is restored and message 1 opens the page starting
                        // at mFirstIndex, not the tapped window.
                        if (mIsDouble) {
                            if (mPTZ_ON) {
                                mWindowList.get(mSelectedIndex).ptzPanel.setVisibility(View.GONE);
                            }
                            mWindowList.get(mSelectedIndex).view.setLayoutParams(mWindowLayoutParams);//窗口布局参数
                            layoutWindows(mWindowCount);
                            mIsDouble = false;
                            mContainerPlay.setDoubleFlag(mIsDouble);
                            selectWindow(mSelectedIndex);
                            handler.sendEmptyMessage(1);
                            mPopupWindow.dismiss();
                            /*预览设备*/
                            mCBPlayBack.setChecked(true);
                            mConfig.putBoolean("isPrevew", true);

                        } else {
                            // Not zoomed, the camera opens directly in window idx, the window
                            // whose add icon was tapped.
                            final PlayWindow playWindow = mWindowList.get(idx);
                            playWindow.request.devID = mRequesetBean.devID;
                            playWindow.request.channelNo = mRequesetBean.channelNo;
                            playWindow.request.wndIndex = mRequesetBean.wndIndex;
                            playWindow.statusText = getResources().getString(R.string.huoqu_video);
                            playWindow.infoBar.setHorseInfo(playWindow.statusText);
                            Log.i(LOG_TAG, "openVideoByWnd: devID = " + mRequesetBean.devID + "  channelNo = " + mRequesetBean.channelNo);
                            if (playWindow.player.attachCamera(mRequesetBean.devID, mRequesetBean.channelNo, new NetDevManager.CBPlayState() {
                                @Override
                                public void onError(int event) {
                                    playWindow.statusText = getResources().getString(R.string.huoqu_video_erroy);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playWindow.infoBar.setHorseInfo(playWindow.statusText);
                                        }
                                    });
                                }
                            })) {
                                playWindow.player.playSound(mCBVoiceOpen.isChecked());
                                playWindow.request.wndIndex = idx;
                                playWindow.statusText = "";
                                playWindow.infoBar.setHorseInfo(playWindow.statusText);

                                playWindow.view.glView.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                playWindow.view.hideAddImage();

                            }
                            mPopupWindow.dismiss();
                            // Preview is marked on even when attachCamera fails; the error text
                            // stays in that window's state bar.
                            mCBPlayBack.setChecked(true);
                            mConfig.putBoolean("isPrevew", true);
                        }
                    } else {
                        ToastUtils.showShortToastSafe(R.string.add_the_device);
                    }
                    //endregion

                    return true;
                }
            });
        }
        // Shown at the top of the drawer layout, covering the screen.
        mPopupWindow.showAtLocation(mDrawerLayout, Gravity.TOP, 0, 0);
    }

    /**
     * Rebuilds mDatas in place (the adapter is given the same list) from the stored devices,
     * registering each device with NetDevManager. A device's name falls back to its ID when empty,
     * and its channels run from 0 to its camera count minus 1. While preview is on, channels
     * already requested are checked, and a device is checked when any of its channels is.
     */
    private void reloadDevList() {

        /*读取设置*/
        DbUtils db = DatabaseHelper.getDatabase(this);
        List<DevItem> devItemList = new ArrayList<>();
        try {
            devItemList = db.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (devItemList == null) { // no device table yet
            devItemList = new ArrayList<>();
        }
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        mDatas.clear();
        for (int i = 0; i < devItemList.size(); i++) {
            DevItem dev = devItemList.get(i);
            mNetDevManager.addDev(dev);
            NetDevManager.DevNode node = mNetDevManager.getNode(dev);
            ExpandDataBean dataBean = new ExpandDataBean();
            dataBean.nodeID = node.getDevID();
            dataBean.online = node.isReady();
            dataBean.errCode = node.getLastErrCode();
            dataBean.name = node.getDevName().equals("") ?
                    node.getDevID() : node.getDevName();
            boolean haveChecked = false;
            // The stored camera count wins when nonzero; otherwise the live node's count is used
            // and saved back to the database below.
            int camNum = dev.getCamNum() != 0 ? dev.getCamNum() : node.getCamNum();

            for (int ci = 0; ci < camNum; ci++) {
                ChildData childData = new ChildData();
                childData.channelNo = ci;
                childData.nodeID = node.getDevID();
                dataBean.camList.add(childData);

                if (mCBPlayBack.isChecked()) {
                    for (RequesetBean rb : mRequesets) {
                        if (rb.devID != null && rb.devID.equals(childData.nodeID)
                                && rb.channelNo == childData.channelNo) {
                            childData.checked = true;
                        }
                    }
                    if (childData.checked)
                        haveChecked = childData.checked;
                }

            }
            dataBean.checked = haveChecked;
            if (dev.getCamNum() == 0) {
                dev.setCamNum(node.getCamNum());
                try {
                    db.saveOrUpdate(dev);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            mDatas.add(dataBean);

        }
        // Updates the start-preview button with the number of checked entries.
        if (null != mBtnStartPreview)
            mBtnStartPreview.setText(getResources().getString(R.string.start_preview,
                    String.valueOf(DevExpandAdapter.countChecked(mDatas))));
    }

    /**
     * 应用选择的设备
     */
    private void applySelectedDevices() {
        // Merges the popup's check marks into mRequesets. A checked channel not yet requested is
        // appended; for example, with 3 requests its wndIndex becomes 2, and on an empty list 0.
        // An unchecked channel of a checked device, or any channel of an unchecked device, has its
        // requests removed, and all windows are closed first. With nothing left, a toast is shown
        // and the popup stays open; otherwise preview starts through message 1.
        for (int i = 0; i < mDatas.size(); i++) {
            ExpandDataBean devItem = mDatas.get(i);
            if (devItem.checked) {
                for (int j = 0; j < devItem.camList.size(); j++) {
                    ChildData childData = devItem.camList.get(j);
                    if (childData.checked) {
                        List<RequesetBean> apptList = new ArrayList<>();
                        boolean isAppend = true;
                        for (RequesetBean rb : mRequesets) {
                            if ((rb.devID != null && rb.devID.equals(childData.nodeID)
                                    && rb.channelNo == childData.channelNo)) {
                                isAppend = false;
                            }
                        }
                        if (isAppend) {
                            RequesetBean appt = new RequesetBean();
                            appt.channelNo = childData.channelNo;
                            appt.devID = childData.nodeID;
                            appt.wndIndex = (mRequesets.size() - 1) < 0 ? 0 : (mRequesets.size() - 1);
                            apptList.add(appt);
                        }
                        mRequesets.addAll(apptList);

                    } else {
                        List<RequesetBean> removeList = new ArrayList<>();
                        for (RequesetBean rb : mRequesets) {
                            if (rb.devID != null && rb.devID.equals(childData.nodeID)
                                    && rb.channelNo == childData.channelNo) {
                                removeList.add(rb);
                            }
                        }
                        if (removeList.size() > 0) {
                            closeAllWindows();
                            mRequesets.removeAll(removeList);
                        }
                    }
                }
            } else {
                List<RequesetBean> removeList = new ArrayList<>();
                for (RequesetBean rb : mRequesets) {
                    if (rb.devID != null && rb.devID.equals(devItem.nodeID)) {
                        removeList.add(rb);
                    }
                }
                if (removeList.size() > 0) {
                    closeAllWindows();
                    mRequesets.removeAll(removeList);
                }
            }
        }

        if (mRequesets.size() == 0) {
            ToastUtils.showShortToast(R.string.no_choose);
            return;
        }
        mPopupWindow.dismiss();
        handler.sendEmptyMessage(1);
    }

    private WndManager mWindowManager;


    /**
     * Sends a PTZ command for the selected window's device and channel, and only logs when that
     * window is not playing. scale is narrowed to a byte, so for example 200 arrives as -56.
     */
    private WndManager.PtzListener ptzListener = new WndManager.PtzListener() {
        @Override
        public void sendPtzCommand(int action, int scale, int param2) {
            PlayWindow playWindow = mWindowList.get(mSelectedIndex);
            if (!playWindow.isPlayerValid()) {
                Log.e(LOG_TAG, "当前窗口没有开启预览");
                return;
            }

            RequesetBean requesetBean = mWindowList.get(mSelectedIndex).request;
            mNetDevManager.sendPTZCtrl(requesetBean.devID, requesetBean.channelNo, action, (byte) scale, param2);
        }
    };

    /**
     * One grid cell: its view, its player, its record flag and its state text. The request object
     * is created once per window and then overwritten, never replaced.
     */
    private final class PlayWindow {
        public GLSurfaceViewItemRel view;
        public AVPlayer player;
        public boolean recording;
        public PlayStateInfoBar infoBar;
        public String statusText;
        public PTZDirePanel ptzPanel;
        public RequesetBean request = new RequesetBean();

        /**
         * Reports whether the player is currently attached to a stream.
         */
        public boolean isPlayerValid() {
            return player.isValidPort();
        }
    }


    /**
     * Network-state callbacks from ConnectionMonitor take no action here; only onConnect reacts.
     */
    @Override
    public void onConnectionChanged() {

    }

    @Override
    public void onNoConnection() {

    }

    @Override
    public void onWifiConnected() {

    }

    @Override
    public void onMobileConnected() {

    }
}
