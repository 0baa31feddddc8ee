/*
 * Lists the devices stored in the database and lets each row be shared, deleted or edited. Sharing
 * asks for a password in a reusable dialog and opens ShareActivity; editing opens
 * ManAddDevActivity with the DevItem; deleting confirms, removes the row and remembers the device
 * in deletedDevs. The list is read again after either child screen returns and whenever a
 * REFRESHPOPDATA event arrives on the main thread. When the key handler runs, the remembered
 * deletions go back to the caller as "delDevList" and the screen finishes.
 */
package com.vs98.tsclient.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.adapter.DevListAdapter;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.bean.EventEnum;
import com.vs98.tsclient.customview.ConfirmDialog;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageDevActivity extends TsclientBaseActivity {
    private RecyclerView devListView;
    /**
     * Replaced by a new list on each loadDevList, so the adapter must be given the new reference
     * after every reload.
     */
    private List<DevItem> devList;
    private DevListAdapter devAdapter;
    private Dialog verifyDialog;
    private TextView msgTitleView, noButton, yesButton;
    private EditText passwordInput;
    /**
     * Devices deleted during this visit, each at most once, returned to the caller in onKeyDown.
     */
    private List<DevItem> deletedDevs;

    @Override
    public void initData() {
        super.setMiddleText(R.string.manage_dev);
        super.setRightImage(R.drawable.selector_add_dev_choose);
        // Registration lets onEventMainThread receive REFRESHPOPDATA.
        EventBus.getDefault().register(ManageDevActivity.this);
        // Iterates a copy because removing from the list being iterated would throw
        // ConcurrentModificationException; every ManageDevActivity, including this one, is dropped
        // from MyApplication.activities.
        for (Activity activity : new ArrayList<>(MyApplication.activities)) {
            if (activity instanceof ManageDevActivity) {
                MyApplication.activities.remove(activity);
            }
        }
    }

    @Override
    public void onRightClick() {
        // Request code 1 leads to a list reload in onActivityResult.
        startActivityForResult(new Intent(ManageDevActivity.this, AddDevStepActivity.class), 1);
    }

    @Override
    public void onLeftClick() {
        // The title's back arrow hands main the same result as the back key.
        onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void initViews() {
        devListView = (RecyclerView) findView(R.id.dev_list);
        // The password dialog is built once here and reused for every share.
        initVerifyDialog(ManageDevActivity.this);
    }

    private void initVerifyDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.msg_dialog_item_veri, null);
        builder.setView(layout);
        verifyDialog = builder.create();
        verifyDialog.setCancelable(true);
        msgTitleView = (TextView) layout.findViewById(R.id.msgTitle);
        passwordInput = (EditText) layout.findViewById(R.id.password);
        noButton = (TextView) layout.findViewById(R.id.no);
        yesButton = (TextView) layout.findViewById(R.id.yes);
        // "No" only dismisses the dialog; the typed password is not cleared and is shown again
        // next time.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyDialog.isShowing()) {
                    verifyDialog.dismiss();
                }
            }
        });


    }

    @Override
    public void initListeners() {
        // The list must be loaded before the adapter receives it; deletedDevs is created here too,
        // before any delete can run.
        loadDevList();

        deletedDevs = new ArrayList<>();

        devAdapter = new DevListAdapter(this);
        devAdapter.setDevList(devList);
        devListView.setAdapter(devAdapter);

        devListView.setLayoutManager(new LinearLayoutManager(this));

        devAdapter.setDevItemListener(new DevListAdapter.DevItemListener() {
            @Override
            public void onShareClick(final int position) {
                if (!verifyDialog.isShowing()) {
                    verifyDialog.show();
                }
                // The "yes" handler is replaced on each share tap, so it always uses the latest
                // tapped position.
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sharepwd = passwordInput.getText().toString().trim();
                        // Only a password accepted by AppHelper.isValid closes the dialog and is
                        // sent with the device ID to ShareActivity; otherwise an error toast
                        // appears and the dialog stays open.
                        if (AppHelper.isValid(sharepwd)) {
                            verifyDialog.dismiss();
                            Intent shareIntent = new Intent(ManageDevActivity.this, ShareActivity.class);
                            shareIntent.putExtra("devID", devList.get(position).getDevID());
                            shareIntent.putExtra("sharepwd", sharepwd);
                            startActivity(shareIntent);
                        } else {
                            ToastUtils.showShortToast(R.string.pwd_err_info);
                        }

                    }
                });
            }

            @Override
            public void onDeleteClick(int position) {
                deleteDev(devList.get(position));
            }

            @Override
            public void onEditClick(int position) {
                Intent intent = new Intent();
                intent.setClass(ManageDevActivity.this, ManAddDevActivity.class);
                Bundle bundle = new Bundle();
                // The DevItem goes under "devItem", which ManAddDevActivity reads to prefill the
                // form with the ID locked.
                bundle.putSerializable("devItem", devList.get(position));
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventEnum event) {
        // Only REFRESHPOPDATA is handled; other events and null are ignored.
        if (event != null) {
            switch (event) {
                case REFRESHPOPDATA:
                    loadDevList();
                    // loadDevList creates a new list, so the adapter must receive it again, not
                    // just be notified.
                    devAdapter.setDevList(devList);
                    devAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both add (1) and edit (2) trigger a reload whatever the result code.
        switch (requestCode) {
            case 1:
            case 2:
                loadDevList();
                devAdapter.setDevList(devList);
                devAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The launching intent is reused to carry the result back.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("delDevList", new ArrayList<>(deletedDevs));//保存列表 (a copy: cleared below)
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
        // Clearing after the copy keeps the entries in the bundle and leaves the field empty if
        // the activity lingers.
        deletedDevs.clear();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_manage_dev;
    }

    /**
     * Shows a confirmation naming the device; nothing changes until it is confirmed.
     */
    private void deleteDev(final DevItem dv) {

        final DbUtils db = DatabaseHelper.getDatabase(ManageDevActivity.this);

        new ConfirmDialog(ManageDevActivity.this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    // A failed database delete is only logged, and the device is still removed
                    // from the list below.
                    db.delete(dv);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                if (devList.contains(dv)) {
                    devList.remove(dv);
                    if (!deletedDevs.contains(dv)) {
                        deletedDevs.add(dv);
                    }
                }
                // The list object is unchanged here, so notifying is enough, unlike after a
                // reload.
                devAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }
        }, R.string.prompt, getResources().getString(R.string.del_confirm_dev) + dv.getDevName()
                + "?");

    }

    // 从数据库重新读取设备列表
    private void loadDevList() {
        // Starting with an empty list means a failed query leaves no stale devices from the
        // previous load.
        devList = new ArrayList<DevItem>();
        DbUtils db = DatabaseHelper.getDatabase(ManageDevActivity.this);
        try {
            devList = db.findAll(DevItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
