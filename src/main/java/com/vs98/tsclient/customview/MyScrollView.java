/*
 * Passes every scroll-position change of this ScrollView to at most one listener, with the new and
 * old offsets in the order l, t, oldl, oldt.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 自定义带有滚动监听的ScrollView.
 * 通过{@link #setOnScrollListener(OnScrollListener)}添加滚动监听
 * 滚动监听为{@link OnScrollListener}
 */
public class MyScrollView extends ScrollView {


    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 滚动接口监听
     */
    public interface OnScrollListener{
        void onScrolled(int scrollX, int scrollY, int oldX, int oldY);
    }

    private OnScrollListener listener;

    /**
     * 设置滚动监听
     */
    public void setOnScrollListener(OnScrollListener listener){
        // Replaces any earlier listener; null turns reporting off.
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The framework update runs first; then the listener gets the same four values.
        super.onScrollChanged(l, t, oldl, oldt);
        if(listener != null){
            listener.onScrolled(l,t,oldl,oldt);
        }
    }

}
