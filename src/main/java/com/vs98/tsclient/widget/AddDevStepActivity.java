/*
 * Entry screen for adding a device, with one public click handler per method. These are manual
 * entry in ManAddDevActivity, LAN search in InnerNetSearchActivity, method choice in
 * AddCameraActivity, or a QR scan through CaptureActivity. A scan result goes through
 * AppHelper.parseQRCode. A usable result fills a DevItem, taken from the database if the device ID
 * is already stored or built new otherwise, and hands it to ManAddDevActivity before this screen
 * finishes.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.utils.ToastUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;
import com.zxing.android.CaptureActivity;

/**
 * 设备配置方式方法：有线、扫码配置、NAT配置
 */
public class AddDevStepActivity extends TsclientBaseActivity {


    @Override
    public int getLayoutId() {
        return R.layout.activity_add_dev_choose;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.addDev);
    }


    @Override
    public void onRightClick() {//点击右边的按钮  退出当前页面栈
        super.finishAllActivities();

    }


    //nat配置
    public void p2p(View view) {
        startActivity(new Intent(AddDevStepActivity.this, ManAddDevActivity.class));
    }

    //局域网搜索
    public void wifiAdd(View view) {
        startActivity(new Intent(AddDevStepActivity.this, InnerNetSearchActivity.class));
    }

    //扫码配置
    public void scan(View view) {
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 1 is matched in onActivityResult to pick out this scan's result.
        startActivityForResult(intent, 1);
    }

    //选择配置的方式
    public void addMethod(View view) {
        Intent intent = new Intent(this, AddCameraActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("codedContent");
                String[] reSultArray = AppHelper.parseQRCode(result);


                // Element 0 is the user, 1 the password, 2 the device ID and the optional 3 the
                // name. The user and device ID must be non-empty, while the password may be empty.
                if (reSultArray == null || reSultArray.length < 3 || reSultArray[0].isEmpty() || reSultArray[2].isEmpty()) {
                    ToastUtils.showShortToastSafe(R.string.Unsupported_format);
                    return;
                }


                DbUtils dbUtils = DatabaseHelper.getDatabase(this);
                DevItem devItem = null;
                try {
                    // A database error only prints the stack trace and leaves devItem null, so the
                    // scanned device is treated as new.
                    devItem = dbUtils.findFirst(Selector.from(DevItem.class).where("devID", "=", reSultArray[2]));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                if (devItem == null) {
                    devItem = new DevItem();
                    devItem.setDevID(reSultArray[2]);

                }else {
                    // A known device is still passed on, and its user and password are overwritten
                    // with the scanned ones after this notice.
                    ToastUtils.showShortToastSafe(R.string.add_the_device);
                }
                devItem.setUser(reSultArray[0]);
                devItem.setPass(reSultArray[1]);
                // 名字字段可能不存在
                if (reSultArray.length > 3 && reSultArray[3].length() != 0) {
                    // Only the part before the first slash becomes the name, so Cam1/x gives Cam1.
                    devItem.setDevName(reSultArray[3].split("/")[0]);
                }

                Intent intentMan = new Intent();
                intentMan.setClass(this, ManAddDevActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("devItem", devItem);
                intentMan.putExtras(mBundle);
                startActivity(intentMan);
                finish();
            }
        }
    }
}
