/*
 * A HorizontalScrollView that reports every change of its scroll position to one registered
 * ScrollViewListener, passing itself so that one listener can serve several views; with no
 * listener set it scrolls like its parent class.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 带有滚动监听的HorizontalScrollView, 每次滚动位置变化都通知{@link ScrollViewListener}.
 */
public class ObservableScrollView extends HorizontalScrollView {

    public interface ScrollViewListener {
        /**
         * x and y are the new scroll offsets in pixels, oldX and oldY the ones before this change.
         */
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
