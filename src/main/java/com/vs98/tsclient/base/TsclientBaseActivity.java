/*
 * Base for activities with a custom title bar made of a left image, a right image and middle text.
 * onCreate sets the subclass layout, builds the title bar (which also registers the activity in
 * MyApplication.activities), then calls initData, initViews and initListeners in that order, so
 * initData runs before any views are looked up. Clicking either image finishes the activity unless
 * a subclass overrides onLeftClick or onRightClick. onDestroy unregisters the activity from the
 * default EventBus and removes it from the shared list.
 */
package com.vs98.tsclient.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.customview.MyApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能描述：带自定义标题栏的Activity基类
 */
public abstract class TsclientBaseActivity extends AppCompatActivity implements View.OnClickListener {
    private View titleView;//自定义标题栏
    private ImageView leftImage;//自定义标题栏的左侧ImageView
    private ImageView rightImage;//自定义标题栏的右侧ImageView
    private TextView middleText;//自定义标题栏的中间文本

    public View getTitleView() {
        return titleView;
    }

    /**
     * 创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initTitleBar, because addContentView adds the title
        // on top of it.
        setContentView(getLayoutId());

        initTitleBar();//初始化自定义基类标题栏
        initData();
        initViews();
        initListeners();
    }

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    public abstract int getLayoutId();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 初始化View
     */
    public abstract void initViews();

    /**
     * 初始化Listener
     */
    public abstract void initListeners();


    /**
     * 初始化自定义基类标题栏
     */
    private void initTitleBar() {
        // Registration happens here, so the activity is in the shared list from onCreate until
        // onDestroy.
        MyApplication.activities.add(this);
        titleView = View.inflate(this, R.layout.tsclient_title, null);
        leftImage = (ImageView) titleView.findViewById(R.id.tsclient_left_img);
        rightImage = (ImageView) titleView.findViewById(R.id.tsclient_right_img);
        middleText = (TextView) titleView.findViewById(R.id.tsclient_middle_text);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title spans the full width at its own height and is layered above the layout.
        addContentView(titleView, params);
    }

    /**
     * 设置自定义基类标题右侧图标
     *
     * @param resId 资源文件ID
     */
    public void setRightImage(int resId) {
        // The title setters work only after super.onCreate has built the title bar; before that
        // the fields are null and the call throws NullPointerException.
        rightImage.setImageResource(resId);
    }

    /**
     * 设置自定义基类中间文字
     *
     * @param resId 文字资源ID
     */
    public void setMiddleText(int resId) {
        // The string is looked up through Resources, so resId must be a string resource.
        middleText.setText(getResources().getString(resId));
    }

    /**
     * 整个标题view设置可见性
     */
    public void setTitleVisibility(int visibilitu) {
        titleView.setVisibility(visibilitu);
    }

    /**
     * 对点击事件的监听
     */
    @Override
    public void onClick(View view) {
        // Ids other than the two title images are ignored, so a subclass that uses this listener
        // for its own views must override onClick and call super for the title images.
        switch (view.getId()) {
            case R.id.tsclient_left_img:
                onLeftClick();
                break;
            case R.id.tsclient_right_img:
                onRightClick();
                break;
        }
    }

    /**
     * Titlebar右侧按钮的点击事件
     */
    public void onRightClick() {
        finish();
    }

    /**
     * Titlebar左侧按钮的点击事件
     */
    public void onLeftClick() {
        finish();
    }

    /**
     * 寻找View
     */
    public <T extends View> T findView(int viewId) {
        return (T) findViewById(viewId);
    }

    /**
     * 退出所有Activity
     */
    public void finishAllActivities() {
        for (Activity activity : MyApplication.activities) {
            activity.finish();
            // The transition is applied to this activity on each pass, not to the activity being
            // finished.
            overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
        }
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // The EventBus unregister runs before the list removal and before the framework's own
        // teardown.
        EventBus.getDefault().unregister(this);//解除事件总线注册
        MyApplication.activities.remove(this);
        super.onDestroy();
    }
}
