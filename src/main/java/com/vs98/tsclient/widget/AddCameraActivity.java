/*
 * Screen in the add-device flow whose next button opens WifiListActivity with a custom slide
 * animation. One onClick handles that button and the title bar images. The left image goes through
 * onLeftClick and the right one closes every activity through finishAllActivities.
 */
package com.vs98.tsclient.widget;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.vs98.tsclient.R;
import com.vs98.tsclient.base.TsclientBaseActivity;

public class AddCameraActivity extends TsclientBaseActivity {

    Button addButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_camera;
    }

    @Override
    public void initData() {
        addButton = (Button) findView(R.id.add_btn_next);
        addButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.setMiddleText(R.string.addDev);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_btn_next:
                startActivity(new Intent(this, WifiListActivity.class));
                // Called right after startActivity so the transition uses these animations instead
                // of the default ones.
                overridePendingTransition(R.anim.ac_st_in, R.anim.ac_st_out);
                break;
            case R.id.tsclient_left_img:
                onLeftClick();
                break;
            case R.id.tsclient_right_img:
                super.finishAllActivities();
                break;
            default:
                break;
        }
    }
}
