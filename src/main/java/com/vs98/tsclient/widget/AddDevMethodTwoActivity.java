/*
 * Collects the Wi-Fi password for the phone's current network before device setup. The SSID comes
 * from WifiManager with its surrounding quotes stripped. A password saved earlier for that SSID in
 * the private wifi preferences is filled in. wifiNextStep saves the typed password under the SSID
 * and passes both to ConfWiFiMethodActivity as the SSID and PWD extras.
 */
package com.vs98.tsclient.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.base.BaseActivity;

public class AddDevMethodTwoActivity extends BaseActivity {
    private EditText pwdEdit;
    private TextView ssidText;
    private SharedPreferences prefs;
    private String ssid;


    @Override
    public int getLayoutId() {
        return R.layout.activity_add_dev_method;
    }

    @Override
    public void initViews() {
        titleBar.setBackgroundColor(Color.parseColor("#2D2D2D"));
        prefs = getSharedPreferences("wifi", Context.MODE_PRIVATE);


    }

    @Override
    public void initData() {

        pwdEdit = (EditText) findView(R.id.user_wifi_pwd);
        ssidText = (TextView) findView(R.id.wifi_ssid);

        SpannableString hint = new SpannableString(getResources().getString(R.string.pleaser_wifi_pwd));
        // Makes only the hint text 12 dip, across its whole length; typed text keeps the field's
        // own size.
        AbsoluteSizeSpan hintSizeSpan = new AbsoluteSizeSpan(12, true);
        hint.setSpan(hintSizeSpan, 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pwdEdit.setHint(hint);
    }

    @Override
    public void initListeners() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) {
            ssid = wifiMgr.getConnectionInfo().getSSID();
            // getSSID returns the name in double quotes, so "Home" becomes Home before it is shown
            // and used as the preference key.
            ssid = ssid.replace("\"", "");
            ssidText.setText(ssid);
        } else {
            // When Wi-Fi is off, ssid stays unset and the error text is shown in its place.
            ssidText.setText(R.string.wifi_erro);
        }
        // The saved password for this SSID: read here, as BaseActivity runs initViews before
        // initData finds pwdEdit and before ssid is known.
        String pass = prefs.getString(ssid, "");
        if (!pass.isEmpty()) {
            pwdEdit.setText(pass);
        }

    }

    public void wifiNextStep(View v) {
        // Leading and trailing spaces are trimmed before the empty check, so a password made only
        // of spaces is refused with a toast.
        String upwd = pwdEdit.getText().toString().trim();
        if (upwd.isEmpty()) {
            ToastUtils.showLongToastSafe(R.string.no_null);
            return;
        }
        // Stores the password when none is saved for this SSID or the saved one differs.
        if (prefs.getString(ssid, "").isEmpty()
                || !prefs.getString(ssid, "").equals(upwd)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ssid, upwd);
            // commit writes synchronously, so the value is stored before the next screen starts.
            editor.commit();
        }
        Intent intent = new Intent(this, ConfWiFiMethodActivity.class);
        Bundle bundel = new Bundle();
        bundel.putString("SSID", ssid);
        bundel.putString("PWD", upwd);
        intent.putExtras(bundel);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {

    }

    public void jumpWifi(View view) {
    }


    @Override
    public void onTitleAction(int action) {
        // Action 2 closes every activity in the stack; other actions are ignored here.
        if (action == 2) {
            super.finishAllActivities();
        }
    }

}
