/*
 * Scans for nearby Wi-Fi networks and lists them; picking one opens SSIDActivity with that
 * network's SSID and BSSID as extras. initViews gets the WifiManager and registers wifiReceiver.
 * initListeners starts a first scan behind a loading dialog, sets up the list adapter and starts a
 * handler loop that scans again every 3 seconds. Each scan-results broadcast replaces the list
 * with the latest results, and a switch of Wi-Fi to enabled triggers a scan. On Android 6.0 and
 * above, onResume shows a non-cancelable dialog whenever GPS or location is off, and declining it
 * finishes the activity.
 */
package com.vs98.tsclient.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.utils.LocationUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.WifiSsidAdapter;
import com.vs98.tsclient.base.RecyclerBaseAdapter;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.customview.LoadingDialog;

import java.util.List;

/**
 * 显示WiFi列表
 */
public class WifiListActivity extends TsclientBaseActivity {
    private RecyclerView wifiListView;
    private WifiSsidAdapter wifiListAdapter;
    /**
     * Replaced on each scan-results broadcast and read by refreshWifiList.
     */
    private List<ScanResult> scanResults;
    private WifiManager wifiManager;
    private LoadingDialog loadingDialog;
    private Dialog gpsDialog;
    /**
     * Each message 1 starts a scan and queues the next one 3000 ms later. Started after 1000 ms,
     * the loop scans at about 1 s, 4 s, 7 s and so on until onDestroy removes message 1.
     */
    private Handler scanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                startWifiScan();
                scanHandler.sendMessageDelayed(scanHandler.obtainMessage(1),3000);
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Without removing message 1, the loop would keep reposting itself and calling
        // startWifiScan after the screen is gone. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so this relies on
        // initViews having run.
        scanHandler.removeMessages(1);
        unregisterReceiver(wifiReceiver);
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_wifi_list;
    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.wifi_set);
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews() {
        wifiListView =  (RecyclerView)findView(R.id.wifi_list_recycView);
        // Also sets wifiManager, which startWifiScan and the receiver rely on.
        registerWifiReceiver();
    }

    @Override
    public void initListeners() {
        // The dialog stays up until the first scan-results broadcast dismisses it.
        loadingDialog.showMessage(R.string.scanning);
        startWifiScan();
        wifiListAdapter = new WifiSsidAdapter(R.layout.wifi_list_item);
        wifiListAdapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view) {
                Intent intent = new Intent();
                intent.setClass(WifiListActivity.this,SSIDActivity.class);
                ScanResult result = (ScanResult) item;
                // "SSID" is the key SSIDActivity.initListeners reads to prefill its SSID field.
                intent.putExtra("SSID", result.SSID);
                intent.putExtra("BSSID", result.BSSID);
                startActivity(intent);
            }
        });
        wifiListView.setLayoutManager(new LinearLayoutManager(this));
        wifiListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        wifiListView.setAdapter(wifiListAdapter);

        // The first loop tick comes 1000 ms after setup.
        scanHandler.sendEmptyMessageDelayed(1,1000);

        /// 6.0以上的扫码需要开启GPS，否则扫码结果为空
        gpsDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.prompt).setMessage(R.string.scan_wifi_hint).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationUtils.openGpsSettings();
            }
        }).create();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; then the left and right images finish this
        // screen or all screens.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tsclient_left_img:
                finish();
                break;
            case R.id.tsclient_right_img:
                super.finishAllActivities();
                break;
        }
    }

    /**
     * Turns Wi-Fi on if it is off; the receiver's WIFI_STATE_ENABLED branch then scans once Wi-Fi
     * is up. Without coarse location permission, it asks with request code 1 instead of scanning,
     * so while the permission is missing each loop tick asks again.
     */
    public void startWifiScan() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            wifiManager.startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission is requested. A denial, or
        // an empty result from a cancelled request, starts no scan.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            wifiManager.startScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The dialog shows if either GPS or location as a whole is off. The isShowing check
            // keeps it from being shown a second time when the activity resumes while it is
            // already up.
            if ((!LocationUtils.isGpsEnabled() || !LocationUtils.isLocationEnabled())
                    && !gpsDialog.isShowing()) {
                gpsDialog.show();
            }
        }
    }

    private void registerWifiReceiver() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        //监听wifi连接状态广播,是否连接了一个有效路由
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // 这个监听wifi网络列表
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // 这个监听网络连接的设置，包括wifi和移动数据的打开和关闭。.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //监听wifi连接或连接状态广播
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        //监听wifi是打开或关闭
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Five actions are registered, but onReceive acts only on scan results and Wi-Fi state
        // changes; the others are ignored.
        registerReceiver(wifiReceiver, filter);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Dismissing again on later broadcasts has no further effect once the dialog is
                // closed.
                loadingDialog.dismiss();
                scanResults = wifiManager.getScanResults();
                refreshWifiList();
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra yields 0, which is WIFI_STATE_DISABLING and matches neither
                // case.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d("WifiListActivity", "Wifi已关闭");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d("WifiListActivity", "Wi-Fi已启用");
                        // Scans as soon as Wi-Fi comes up, e.g. after setWifiEnabled(true) in
                        // startWifiScan.
                        wifiManager.startScan();
                        break;
                }
            }
        }
    };

    public void refreshWifiList() {
        // An empty result shows a toast but is still passed to the adapter, so the old rows are
        // cleared too.
        if (scanResults.size() == 0) {
            ToastUtils.showLongToastSafe(R.string.no_wifi);
        }
        wifiListAdapter.setItems(scanResults);
        wifiListAdapter.notifyDataSetChanged();
    }
}
