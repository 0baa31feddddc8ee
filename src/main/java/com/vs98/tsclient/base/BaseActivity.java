/*
 * Base for activities that share a TsappTitle bar and a fixed setup order. onCreate restores saved
 * state if there is any, sets the subclass layout, lays the title bar over it, hides the action
 * bar, then calls initViews, initData and initListeners in that order. Each instance is added to
 * MyApplication.activities and ActivityStack at creation and removed from both in onDestroy, which
 * lets finishAllActivities finish every registered activity. Title clicks reach subclasses through
 * the TitleClickListener methods.
 */
package com.vs98.tsclient.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.customview.TsappTitle;
import com.vs98.tsclient.d.ActivityStack;

/**
 * 功能描述：项目中所有Activity的基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener,
        TsappTitle.TitleClickListener {
    //当前Activity是否初始化
    protected boolean initialized;
    //新建一个titlebar的实例
    public TsappTitle titleBar;

    /**
     * 页面创建时的方法
     *
     * @param savedInstanceState 保存之前的页面状态的bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // restoreState runs before setContentView, so an override cannot reach any views yet;
            // it can only keep values for initViews or initData to use later.
            restoreState(savedInstanceState);
        }

        // The layout must be set before initTitle, because addContentView adds the title on top of
        // content that already exists.
        setContentView(getLayoutId());

        // finishAllActivities walks this list. The activity is also pushed onto ActivityStack
        // below, and onDestroy removes it from both.
        MyApplication.activities.add(this);

        ToastUtils.init(false);
        // titleBar is non-null from here on, so subclasses can use it in initViews, initData and
        // initListeners.
        initTitle();
        //隐藏ActionBar
        if (getSupportActionBar() != null) {
            // getSupportActionBar can return null when the theme has no action bar, so it is
            // checked before hiding.
            getSupportActionBar().hide();
        }

        //加入堆栈
        ActivityStack.getInstance().addActivity(this);
        //完成以上部分的初始化后Activity才为初始化状态
        initialized = true;
        //初始化控件
        initViews();
        //初始化要填入控件的数据
        initData();
        //初始化对控件的监听
        initListeners();
    }


    /**
     * 初始化titlebar
     */
    private void initTitle() {
        View titleView=View.inflate(this,R.layout.tsapp_title,null);
        // The title spans the full width and takes only the height it needs.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleBar=((TsappTitle) titleView.findViewById(R.id.tsapp_title));
        addContentView(titleView,params);
        // Title clicks are delivered to this activity's TitleClickListener methods.
        titleBar.setListener(this);
    }

    /**
     * 退出整个应用程序
     */
    public void finishAllActivities() {
        for (Activity activity : MyApplication.activities) {
            //对集合中的每一个Activity都进行Finish
            activity.finish();
            // The transition is applied to this activity on each pass, not to the activity being
            // finished.
            overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
        }
    }


    /**
     * 在需要保存状态后调用
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * 回复之前的状态
     *
     * @param savedState 保存之前状态的bundle
     */
    public void restoreState(Bundle savedState) {
    }

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    public abstract int getLayoutId();

    /**
     * 寻找控件并实例化
     */
    public abstract void initViews();

    /**
     * 给控件填充数据
     */
    public abstract void initData();

    /**
     * 设置控件的监听事件
     */
    public abstract void initListeners();

    /**
     * findViewById方法的简化
     *
     * @param viewId 控件ID
     * @param <T>    View类型
     * @return View类的实例
     */
    public <T extends View> T findView(int viewId) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is assigned.
        return (T) findViewById(viewId);
    }

    /**
     * 当前Activity创建到销毁时的方法
     */
    @Override
    protected void onDestroy() {
        // Removing the activity from both lists here stops finishAllActivities from finishing a
        // destroyed activity.
        ActivityStack.getInstance().removeActivity(this);
        MyApplication.activities.remove(this);
        super.onDestroy();
    }
}
