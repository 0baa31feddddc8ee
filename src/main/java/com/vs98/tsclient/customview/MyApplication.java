/*
 * Sets up process-wide services when the app starts and tracks whether any activity is visible, so
 * that remote devices can be dropped and restored. onCreate stores the instance and prepares
 * preferences, crash reporting, a network-state service and monitor, and an activity lifecycle
 * callback; it then initializes the device manager and the image loader. The started-activity
 * count, inBackground and unlocked are shared by the lifecycle callbacks, the delayed-disconnect
 * handler, the password dialog and the connection listener. Leaving the app arms a 30 s
 * disconnect; returning cancels it, reconnects devices and locks the app again when password
 * protection is on.
 */
package com.vs98.tsclient.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.utils.SPUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.blankj.utilcode.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.bugly.crashreport.CrashReport;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.other.PasswdEditText;
import com.vs98.tsclient.server.ConnectionMonitor;
import com.vs98.tsclient.server.MyNetworkStateService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static List<Activity> activities = new ArrayList<>();

    private SPUtils prefs;
    /**
     * Replaced by the running application in onCreate; getInstance and getAppContext return the
     * real application only after that.
     */
    private static MyApplication instance = new MyApplication();
    public static boolean initialized = false;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first in onCreate so that later steps see this object, for example initImageLoader,
        // which passes getInstance() to the image loader builder.
        instance = this;

        // Registers this context with the blankj utilities before the SPUtils preferences below
        // and the ToastUtils calls in the dialog use them.
        Utils.init(this);

        // The "conf" preferences file holds the "protect" flag and the "pwd" string that the
        // password dialog reads.
        prefs = new SPUtils("conf");

        logCopyright();

        initCrashReport();

        startNetworkService();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Number of activities started and not yet stopped; zero means no activity is visible.
            private int startedCount = 0;
            private boolean pendingFlag = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the first activity to start after the app went to the background gets here.
                // The pending disconnect is cancelled, unlocked is cleared so onActivityResumed
                // asks for the password again, and devices are reconnected. Example: the last
                // activity stops and one starts 10 s later; message 1 never fires, so the devices
                // were not dropped, yet reconnectAll(false) still runs.
                if (startedCount == 0 && inBackground) {
                    timeoutHandler.removeMessages(1);
                    unlocked = inBackground = false;
                    NetDevManager.getInstance().reconnectAll(false);
                }
                // Incremented after the check so the check sees the count from before this
                // activity.
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // While protection is on and the app is locked, a resumed activity with no dialog
                // showing gets a new one built on its own window, because a dialog needs an
                // activity context.
                if (prefs.getBoolean("protect", false) && !unlocked) {
                    // 开启了密码保护且尚未解锁时显示密码对话框
                    if (protectDialog == null || !protectDialog.isShowing()) {
                        // showProtectDialog only builds the dialog and stores it in protectDialog,
                        // so the show call comes next.
                        showProtectDialog(activity);
                        protectDialog.show();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When the last visible activity stops, devices are disconnected after 30000 ms,
                // which is 30 s, unless an activity starts first and removes message 1. An
                // activity recreated for a configuration change does not leave the app.
                startedCount = startedCount - 1;
                if (startedCount == 0 && !activity.isChangingConfigurations()) {
                    // Besides arming the timer, this flag stops the connection listener from
                    // reconnecting while the app is hidden.
                    inBackground = true;
                    timeoutHandler.sendEmptyMessageDelayed(1, 30000);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        initImageLoader();
    }


    private TextView titleView;
    private PasswdEditText passwordInput;
    private TextView yesButton;
    private TextView noButton;
    private Dialog protectDialog;
    /**
     * Builds a non-cancelable password dialog on the given activity context and stores it and its
     * views in the fields above, replacing any earlier ones; it does not show it. The no button
     * ends the process. The yes button unlocks when the trimmed input equals the "pwd" preference;
     * otherwise it shows a toast and leaves the dialog up.
     */
    private void showProtectDialog(final Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.msg_dialog_item, null);
        builder.setView(layout);

        protectDialog = builder.create();
        // Because the dialog is not cancelable, the back key or a touch outside cannot close it
        // without a password.
        protectDialog.setCancelable(false);

        titleView = (TextView) layout.findViewById(R.id.msgTitle);
        passwordInput = (PasswdEditText) layout.findViewById(R.id.password);
        noButton = (TextView) layout.findViewById(R.id.no);
        yesButton = (TextView) layout.findViewById(R.id.yes);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (protectDialog.isShowing()) {
                    protectDialog.dismiss();
                }

                // Ends the whole process rather than only the current activity.
                System.exit(0);
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed, so input of only spaces counts as empty and shows the
                // no_null toast.
                String pwd = passwordInput.getText().toString().trim();

                if (pwd == null || pwd.length() == 0) {
                    ToastUtils.showShortToast(R.string.no_null);
                }else {
                    if (pwd.equals(prefs.getString("pwd"))) {
                        if (protectDialog.isShowing()) {
                            protectDialog.dismiss();
                        }

                        // Stops onActivityResumed from showing the dialog again until
                        // onActivityStarted clears the flag after a return from the background.
                        unlocked = true;
                    }else {
                        ToastUtils.showShortToast(R.string.no_match_pwd);
                    }
                }

            }
        });
    }

    /**
     * Built by a field initializer, so it is bound to the looper of the thread that constructs the
     * application. Message 1 is the delayed disconnect: onActivityStopped posts it and
     * onActivityStarted removes it.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                NetDevManager.getInstance().disconnectAll();
            }
        }
    };

    /**
     * Set when the last visible activity stops and cleared when one starts again; the connection
     * listener also reads it.
     */
    private boolean inBackground = false;
    public boolean unlocked = false;
    /**
     * 获取全局的Context
     */
    public static Context getAppContext() {
        // Works only once onCreate has set instance to the running application.
        return instance.getApplicationContext();
    }

    /**
     * All three option sets are null until initImageLoader runs from onCreate.
     */
    public static DisplayImageOptions basicImageOptions;
    public static DisplayImageOptions plainImageOptions;
    public static DisplayImageOptions lowQualityImageOptions;
    /**
     * Runs at background priority on the calling thread, which is the thread running onCreate,
     * and gives it its own priority back at the end. NetDevManager is initialized before the
     * image loader.
     */
    protected void initImageLoader() {
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        NetDevManager.getInstance().initialize(0, 1);

        //初始化图片加载库
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getInstance())
                .memoryCacheSizePercentage(10)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(200)
                .build();
        // The memory cache uses 10% of the available app memory, and decoded images are limited to
        // 480 × 800 in both caches. The disk cache holds at most 50 × 1024 × 1024 = 52,428,800
        // bytes or 200 files.
        ImageLoader.getInstance().init(config);

        // Rounded corners of radius 8, with one placeholder drawable for loading, empty URIs and
        // failures; resetting the view clears a recycled view's old image before the load.
        basicImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.item_bg_no_divider)
                .showImageOnFail(R.drawable.item_bg_no_divider)
                .showImageOnLoading(R.drawable.item_bg_no_divider)
                .displayer(new RoundedBitmapDisplayer(8))
                .build();

        // Same as basicImageOptions without the rounded-corner displayer.
        plainImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.item_bg_no_divider)
                .showImageOnFail(R.drawable.item_bg_no_divider)
                .showImageOnLoading(R.drawable.item_bg_no_divider)
                .build();

        // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory; only a failure
        // image is set, with no loading or empty-URI placeholder.
        lowQualityImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.tulips)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        android.os.Process.setThreadPriority(priority);
    }




    private void logCopyright() {
        Log.i("MyAppLication", getResources().getString(R.string.copyRightInfo));
    }

    private void initCrashReport() {
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Crash reports upload only from the process whose name equals the package name, or when
        // the name could not be read. A secondary process, whose name is the package name plus a
        // colon suffix, does not upload.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);

    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim also drops the NUL padding that file can
     * hold, because String.trim removes every char up to U+0020. Any failure is printed and yields
     * null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, so the reader is closed even after the
            // return.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    private ConnectionMonitor networkMonitor;

    /**
     * Starts the network-state service, using startForegroundService on API 26 (O) and later as
     * the platform requires for this kind of start, then begins monitoring connectivity with the
     * listener below.
     */
    private void startNetworkService() {
        Intent liveService = new Intent(this, MyNetworkStateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(liveService);
        } else {
            startService(liveService);
        }

        networkMonitor = new ConnectionMonitor(this, new ConnectionMonitor.ConnectionListener() {
            @Override
            public void onConnectionChanged() {
                // In the foreground, a connection change drops every device and reconnects with
                // true; in the background, devices are left to the 30 s timer.
                if (!inBackground) {
                    NetDevManager.getInstance().disconnectAll();
                    NetDevManager.getInstance().reconnectAll(true);
                }
            }

            @Override
            public void onNoConnection() {
                // Drops devices whether or not the app is in the foreground.
                NetDevManager.getInstance().disconnectAll();
            }

            @Override
            public void onMobileConnected() {

            }

            @Override
            public void onWifiConnected() {

            }
        });
        networkMonitor.startMonitoring();
    }
}
