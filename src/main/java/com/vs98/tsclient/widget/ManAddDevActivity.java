/*
 * Form for adding or editing a device's ID, name, user name and password, prefilled from a "devID"
 * extra looked up in the database, from a "devItem" extra, or left blank. A QR scan started by
 * scanToAddID comes back in onActivityResult, fills the ID and either the stored or the scanned
 * credentials. nextStep validates the fields, creates or updates a DevItem, hands it to
 * NetDevManager and saves it, posts REFRESHPOPDATA one second later, then closes either this
 * screen or all screens depending on whether "devID" was supplied.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.manager.NetDevManager;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.bean.EventEnum;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;
import com.zxing.android.CaptureActivity;

import org.greenrobot.eventbus.EventBus;

public class ManAddDevActivity extends TsclientBaseActivity {
    private EditText userNameEdit, devNameEdit, passwordEdit, devIdEdit;
    private ImageView scanImage;

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.add_p2p);
    }

    @Override
    public void initViews() {
        passwordEdit = (EditText) findView(R.id.edite_password);
        userNameEdit = (EditText) findView(R.id.edite_user_name);
        devNameEdit = (EditText) findView(R.id.equipment_name);
        devIdEdit = (EditText) findView(R.id.edt_ID);
        scanImage = (ImageView) findView(R.id.image_scan);

        // When both extras are present, the "devID" branch wins and the passed DevItem is ignored.
        DevItem devItem = (DevItem) getIntent().getSerializableExtra("devItem");
        String devID = getIntent().getStringExtra("devID");

        // A known ID shows the "already added" toast and fills the fields from the stored row; the
        // ID field is locked either way.
        if (devID != null && !devID.isEmpty()) {
            super.setMiddleText(R.string.addDev);
            DevItem dv = null;
            DbUtils db = DatabaseHelper.getDatabase(this);
            try {
                dv = db.findFirst(Selector.from(DevItem.class).where("devID", "=", devID));
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (dv != null) {
                ToastUtils.showShortToastSafe(R.string.add_the_device);
            }
            fillFields(false, devID, dv);
        } else if (devItem != null) {
            super.setMiddleText(R.string.addDev);
            fillFields(false, null, devItem);
        } else {
            // Without extras every field is blank and the ID stays editable for typing or
            // scanning.
            fillFields(true, null, devItem);
        }
    }

    /**
     * The ID comes from devID when given, else from devItem, else empty; passing false locks the
     * ID field and moves focus to the name, while true leaves the field's state untouched.
     */
    private void fillFields(boolean enabled, String devID, DevItem devItem) {
        devIdEdit.setText(devID == null ? (devItem == null ? "" : devItem.getDevID()) : devID);
        if (!enabled) {
            devIdEdit.setEnabled(enabled);
            devNameEdit.requestFocus();
        }
        userNameEdit.setText(devItem == null ? "" : devItem.getUser());
        devNameEdit.setText(devItem == null ? "" : devItem.getDevName());
        passwordEdit.setText(devItem == null ? "" : devItem.getPass());
    }

    @Override
    public int getLayoutId() {
        return R.layout.input_dev_info_to_add;
    }

    @Override
    public void onRightClick() {
        super.finishAllActivities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the scan started by scanToAddID.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String info = data.getStringExtra("codedContent").trim();
            if (info == null || info.isEmpty()) return;
            // The parsed result must have at least three parts with parts 0 and 2 non-empty;
            // below, part 2 is the device ID, part 0 the user and part 1 the password.
            String[] codedContent = AppHelper.parseQRCode(info);
            if (codedContent == null || codedContent.length < 3 || codedContent[0].isEmpty() || codedContent[2].isEmpty()) {
                ToastUtils.showShortToastSafe(R.string.Unsupported_format);
                return;
            }
            if(codedContent == null){
                devIdEdit.setText(info);
            }else {
                devIdEdit.setText(codedContent[2]);

            }

            DevItem dv = null;
            DbUtils db = DatabaseHelper.getDatabase(ManAddDevActivity.this);
            try {
                // Looks up the ID just written to the field: a stored device overrides the scanned
                // credentials and restores its name, otherwise the scanned user and password are
                // used and the name is cleared.
                dv = db.findFirst(Selector.from(DevItem.class).where("devID", "=", devIdEdit.getText()));
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (dv != null) {
                ToastUtils.showShortToastSafe(R.string.add_the_device);
                userNameEdit.setText(dv.getUser());
                devNameEdit.setText(dv.getDevName());
                passwordEdit.setText(dv.getPass());
            } else {
                userNameEdit.setText(codedContent != null ? codedContent[0] : "");
                passwordEdit.setText(codedContent != null ? codedContent[1] : "");
                devNameEdit.setText("");
            }
        }
    }

    public void scanToAddID(View view) {
        startActivityForResult(new Intent(this, CaptureActivity.class), 2);
    }

    /**
     * The ID is checked first, then user and password; the name is optional and falls back to the
     * ID, e.g. a blank name with ID "A1" saves the name "A1".
     */
    public void nextStep(View view) {
        String devID = devIdEdit.getText().toString().trim();
        if (devID.isEmpty()) {
            ToastUtils.showShortToastSafe(R.string.dev_id_not_null);
            return;
        }
        DbUtils db = DatabaseHelper.getDatabase(ManAddDevActivity.this);
        DevItem dv = null;
        try {
            dv = db.findFirst(Selector.from(DevItem.class).where("devID", "=", devID));
        } catch (DbException e) {
            e.printStackTrace();
        }
        String devName = devNameEdit.getText().toString().trim();
        String user = userNameEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();
        if (pwd.isEmpty() || user.isEmpty() || devID.isEmpty()) {
            ToastUtils.showShortToastSafe(R.string.no_null);
            return;
        }
        // Three outcomes: a new ID creates a DevItem, identical fields only show a "no update"
        // toast, and any difference overwrites name, user and password.
        if (dv == null) {
            dv = new DevItem();
            dv.setDevID(devID);
            dv.setDevName(devName.equals("") ? devID : devName);
            dv.setUser(user);
            dv.setPass(pwd);
            ToastUtils.showShortToastSafe(R.string.add_the_device_done);
        } else if (dv.getDevID().equals(devID) && dv.getDevName().equals(devName) && dv.getPass().equals(pwd) && dv.getUser().equals(user)) {
            ToastUtils.showShortToastSafe(R.string.no_updelete);
        } else {
            dv.setDevName(devName.equals("") ? devID : devName);
            dv.setUser(user);
            dv.setPass(pwd);
            ToastUtils.showShortToastSafe(R.string.updelete_successfully);
        }
        // Every outcome, including the unchanged one, is passed to NetDevManager and written with
        // saveOrUpdate.
        NetDevManager.getInstance().addDev(dv);
        try {
            db.saveOrUpdate(dv);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The Handler runs on this thread's looper, and after 1000 ms it posts REFRESHPOPDATA,
        // which ManageDevActivity handles by reloading its list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(EventEnum.REFRESHPOPDATA);
            }
        }, 1000);
        // When opened with a "devID" extra only this screen closes; otherwise finishAllActivities
        // is called.
        if (getIntent().getStringExtra("devID") != null) {
            finish();
        } else {
            finishAllActivities();
        }
    }
}
