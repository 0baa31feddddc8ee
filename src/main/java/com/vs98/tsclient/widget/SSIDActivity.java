/*
 * Lets the user enter a Wi-Fi SSID and password, keeps each pair as a WlanAccountBean row in the
 * local database, and sends the pair to a device on the LAN. initListeners fills the SSID from the
 * launching intent's "SSID" extra, and fills the password when a saved row matches that SSID. A
 * popup under the SSID field lists every saved row and copies a picked one into both fields. The
 * next button saves the pair, then a worker thread calls NetUtils.lanSetWifiParam and posts
 * message 1 to the handler, which closes the loading dialog and shows a toast or opens
 * InnerNetSearchActivity depending on lanResult. The jump button opens InnerNetSearchActivity
 * without sending anything.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.blankj.utilcode.utils.ConvertUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.WlanAccountAdapter;
import com.vs98.tsclient.base.RecyclerBaseAdapter;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.bean.WlanAccountBean;
import com.vs98.tsclient.customview.LoadingDialog;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.vscore.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class SSIDActivity extends TsclientBaseActivity {
    /**
     * Starts as the "SSID" intent extra and is replaced by the field text on each next click.
     * findAccount, saveAccount and the worker thread all read this shared field rather than a
     * parameter.
     */
    String ssid;
    String pwd;

    Button nextButton;
    Button jumpButton;
    EditText ssidEditText;
    EditText pwdEditText;

    PopupWindow historyPopup;
    WlanAccountAdapter historyAdapter;
    RecyclerView historyList;

    /**
     * Holds the SSID of every saved account, rebuilt from the database by refreshSsidHistory after
     * each save.
     */
    List<String> savedSsids = new ArrayList<>();
    private LoadingDialog loadingDialog;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates it,
     * here the main thread, so handleMessage runs on the UI thread and may touch views and start
     * activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                loadingDialog.dismiss();
                // Zero or below counts as failure and any positive value as success, e.g. a return
                // of 0 shows the cable toast and a return of 1 opens the search screen.
                if (lanResult <= 0) {
                    ToastUtils.showShortToastSafe(R.string.cable_configuration);
                } else {
                    startActivity(new Intent(SSIDActivity.this, InnerNetSearchActivity.class));
                }
            }
        }
    };

    /**
     * Written by the worker thread in onClick and read by the handler. It starts at -1, a value
     * the handler treats as failure.
     */
    int lanResult = -1;

    @Override
    public void initData() {
        // initViews calls methods on these views and buttons, so it must run after this method.
        pwdEditText = (EditText) findView(R.id.edit_user_wifi_pwd);
        ssidEditText = (EditText) findView(R.id.edit_wifi_ssid);
        nextButton = (Button) findView(R.id.wifi_perzi_next);
        nextButton.setOnClickListener(this);
        jumpButton = (Button) findView(R.id.wifi_perzi_jump);
        jumpButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);

        Drawable dropdown = getResources().getDrawable(R.drawable.drop_down);
        // Integer division scales the arrow to a fourteenth of its intrinsic size, since
        // setCompoundDrawables draws with these bounds as given. For example, a drawable 280
        // pixels wide is shown 20 pixels wide.
        dropdown.setBounds(0, 0, dropdown.getIntrinsicWidth() / 14, dropdown.getIntrinsicHeight() / 14);
        ssidEditText.setCompoundDrawables(null, null, dropdown, null);
    }

    @Override
    public void initViews() {
        super.setMiddleText(R.string.Wifi_perzhi);
        jumpButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        SpannableString hint = new SpannableString(getResources().getString(R.string.pleaser_wifi_pwd));
        // The second argument true makes 12 a size in dip. The span covers the whole hint, so the
        // hint is drawn at 12dp whatever the field's own text size is.
        AbsoluteSizeSpan wordSizeSpan = new AbsoluteSizeSpan(12, true);
        hint.setSpan(wordSizeSpan, 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pwdEditText.setHint(hint);
        // Must come before the listener below, which calls historyPopup and historyAdapter.
        initHistoryPopup();

        ssidEditText.setOnClickListener(new View.OnClickListener() {
            // A click opens the history list when it is closed and closes it when it shows.
            @Override
            public void onClick(View view) {
                if (!historyPopup.isShowing()){
                    // Reloads on every open so that accounts saved by saveAccount appear.
                    historyAdapter.setItems(loadAllAccounts());
                    historyAdapter.notifyDataSetChanged();
                    historyPopup.showAsDropDown(ssidEditText);
                }else {
                    historyPopup.dismiss();
                }
            }
        });
    }

    @Override
    public void initListeners() {
        // fillSavedAccount reads ssid, so the extra has to be stored before that call.
        ssid = getIntent().getStringExtra("SSID");
        fillSavedAccount();
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_ssid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending message 1 so a delayed result from the worker is not handled after the
        // activity is destroyed.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request code 1 with RESULT_OK, looks up the SSID now in the field and fills both
        // fields from the saved row. If no row matches, the fields stay as they are.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String currentSsid = ssidEditText.getText().toString();
            WlanAccountBean account = findAccount(currentSsid);
            if (account != null) {
                pwdEditText.setText(account.getPwd());
                ssidEditText.setText(account.getSsid());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tsclient_left_img:
                finish();
                break;
            case R.id.tsclient_right_img:
                super.finishAllActivities();
                break;
            case R.id.wifi_perzi_jump:
                startActivity(new Intent(this, InnerNetSearchActivity.class));
                break;
            case R.id.wifi_perzi_next:
                // The password is trimmed but the SSID is not, so spaces around an SSID are saved
                // and sent as typed.
                pwd = pwdEditText.getText().toString().trim();
                ssid = ssidEditText.getText().toString();
                if (ssid.isEmpty() || pwd.isEmpty()) {
                    ToastUtils.showShortToastSafe(R.string.no_null);
                    return;
                }
                // Saving happens before the send, so the pair is stored even when the device later
                // rejects it.
                saveAccount();
                refreshSsidHistory();
                loadingDialog.showMessageFor(R.string.Wired_mode_progress, 30000);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread; the result reaches the UI only through
                        // lanResult and message 1.
                        lanResult = NetUtils.lanSetWifiParam(5000, ssid, pwd);
                        // The result reaches the handler 5 seconds after lanSetWifiParam returns,
                        // so the loading dialog stays up for at least that long after the call.
                        handler.sendEmptyMessageDelayed(1, 5000);
                    }
                }).start();
                break;
        }
    }

    /**
     * Updates the row found for ssid, or inserts a new one if there is none. As long as every save
     * goes through here, each SSID keeps a single row. A DbException is printed and swallowed.
     */
    public void saveAccount() {
        DbUtils db = DatabaseHelper.getDatabase(this);
        WlanAccountBean account = findAccount(ssid);
        if (account != null) {
            // The field shows the password the row is saved with, pwd as already read from it.
            pwdEditText.setText(pwd);
        }
        if (account == null) {
            account = new WlanAccountBean();
        }
        account.setSsid(ssid);
        account.setPwd(pwd);
        try {
            db.saveOrUpdate(account);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose ssid column equals the argument. It also returns null on a
     * DbException, so a caller cannot tell a missing row from a failed query.
     */
    public WlanAccountBean findAccount(String ssid) {
        DbUtils db = DatabaseHelper.getDatabase(this);
        WlanAccountBean account = null;
        try {
            account = db.findFirst(Selector.from(WlanAccountBean.class).where("ssid", "=", ssid));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * On a DbException the method returns the empty list it starts with.
     */
    public List<WlanAccountBean> loadAllAccounts() {
        DbUtils db = DatabaseHelper.getDatabase(this);
        List<WlanAccountBean> accounts = new ArrayList<>();
        try {
            accounts = db.findAll(WlanAccountBean.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * 刷新WiFi历史列表
     */
    private void refreshSsidHistory() {
        // The list is cleared before reloading so repeated saves do not add the same SSIDs again.
        savedSsids.clear();
        List<WlanAccountBean> accounts = loadAllAccounts();
        for (WlanAccountBean account : accounts) {
            savedSsids.add(account.getSsid());
        }
    }

    /**
     * 根据ssid填充密码
     */
    private void fillSavedAccount() {
        WlanAccountBean account = findAccount(ssid);
        if (account != null) {
            pwdEditText.setText(account.getPwd());
        }
        ssidEditText.setText(ssid);
    }

    /**
     * 初始化账号密码历史
     */
    private void initHistoryPopup() {
        View root = LayoutInflater.from(this).inflate(R.layout.wifi_history_list, null);
        // The width is 200dp converted to pixels, and the height wraps the list.
        historyPopup = new PopupWindow(root, ConvertUtils.dp2px(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches dismiss the popup only when it also has a background. The empty
        // ColorDrawable set below supplies one.
        historyPopup.setOutsideTouchable(true);
        historyPopup.setBackgroundDrawable(new ColorDrawable());

        historyList = (RecyclerView) root.findViewById(R.id.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new WlanAccountAdapter(R.layout.wifi_history_list_item);
        // Sets the first contents. The SSID field's click listener reloads the list before each
        // showing.
        List<WlanAccountBean> accounts = loadAllAccounts();
        historyAdapter.setItems(accounts);
        historyAdapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View view) {
                WlanAccountBean account = (WlanAccountBean) item;
                // Picking a row copies its SSID and password into the fields and closes the popup.
                ssidEditText.setText(account.getSsid());
                pwdEditText.setText(account.getPwd());
                historyPopup.dismiss();
            }
        });
        historyList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        historyList.setAdapter(historyAdapter);
    }
}
