/*
 * Lets the user pick how the chosen Wi-Fi credentials reach a camera, using the SSID and PWD
 * extras read in initListeners. The LAN option sends them with NetUtils.lanSetWifiParam on a
 * worker thread, which stores the result in lanResult and posts message 1. The handler then shows
 * an error toast for a negative result, or opens InnerNetSearchActivity two seconds later through
 * message 2. The QR option hands the credentials to ShareActivity, and the smart link option opens
 * the search directly.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.vscore.NetUtils;

public class ConfWiFiMethodActivity extends TsclientBaseActivity {
    private static final int[] maskChars = {32, 32, 32,
            32,
            32, 32};
    private static final int maskLength = maskChars.length;


    RelativeLayout lanLayout;
    RelativeLayout qrLayout;
    RelativeLayout smartLinkLayout;
    RelativeLayout p2pLayout;

    String ssid;
    String pwd;
    String ssidPwd;

    /**
     * Written by the worker thread before it posts message 1, so the handler reads the finished
     * value. It is -1 until the first LAN attempt.
     */
    int lanResult = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_dev_choose;
    }

    @Override
    public void initData() {
        lanLayout = (RelativeLayout) findView(R.id.lan_connect);
        lanLayout.setOnClickListener(this);
        qrLayout = (RelativeLayout) findView(R.id.qr_connect);
        qrLayout.setOnClickListener(this);
        smartLinkLayout = (RelativeLayout) findView(R.id.smartlink_method);
        smartLinkLayout.setOnClickListener(this);
        p2pLayout = (RelativeLayout) findView(R.id.p2p_connect);
        p2pLayout.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.setMiddleText(R.string.Wifi_perzhi_method);
    }

    @Override
    public void initListeners() {
        ssid = getIntent().getStringExtra("SSID");
        pwd = getIntent().getStringExtra("PWD");
        // Example: SSID Home and password abc give Home@abc; a missing extra appears as null in
        // the string.
        ssidPwd = ssid + '@' + pwd;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tsclient_left_img://点击左边的按钮  退出activity
                this.finish();
                break;
            case R.id.tsclient_right_img://点击右边的按钮  回到主页面
                super.finishAllActivities();//结束整个栈的activity
                break;
            case R.id.lan_connect:

                // The LAN call runs off the main thread, and only the handler touches the UI with
                // its result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        lanResult = NetUtils.lanSetWifiParam(3000, ssid, pwd);
                        handler.sendEmptyMessage(1);
                    }
                }).start();
                break;
            case R.id.qr_connect:
                        Intent qrIntent = new Intent();
                        qrIntent.putExtra("share_ssid", ssid);
                        qrIntent.putExtra("share_passwd", pwd);
                        qrIntent.setClass(this, ShareActivity.class);
                        startActivity(qrIntent);

                break;
            case R.id.smartlink_method:
                startActivity(new Intent(ConfWiFiMethodActivity.this, InnerNetSearchActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Created during construction on the main thread with the default constructor, so messages
     * posted from the worker are handled on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (lanResult < 0) {
                        ToastUtils.showShortToastSafe(R.string.cable_configuration);
                    } else {
                        handler.sendEmptyMessageDelayed(2, 2000);
                    }
                    break;
                case 2:
                    Intent intent = new Intent(ConfWiFiMethodActivity.this, InnerNetSearchActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {//销毁的时候才和主线程解除耦合
        super.onDestroy();
        // Pending messages are removed so a delayed message 2 cannot open the search screen after
        // this activity is gone.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back sets the result to OK before finishing, so a caller that started this screen
            // for a result sees success.
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
