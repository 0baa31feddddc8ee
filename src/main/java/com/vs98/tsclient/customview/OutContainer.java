/*
 * Detects horizontal swipes across this layout and its children and reports them to one callback.
 * When the finger lifts, a move of more than 10 px to the right reports -1 and more than 10 px to
 * the left reports 1, unless doubleFlag is set.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class OutContainer extends LinearLayout {
    public OutContainer(Context context) {
        super(context);
    }

    public OutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public interface OnSlideListener {
        void onSlide(int direct);
    }

    private OnSlideListener slideCallback;

    public void setContainerSlideCB(OnSlideListener slideCallback){
        this.slideCallback = slideCallback;

    }


    /**
     * When true, swipes are not reported and every event goes to the superclass logic.
     */
    private boolean doubleFlag;

    public void setDoubleFlag(boolean flag) {
        doubleFlag = flag;
    }

    // 按下与抬起时的X坐标
    private float downX;
    private float upX;

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 触摸事件
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down and up positions matter; move events pass through untouched.
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:

                upX = ev.getX();

                // Example: down at 100 and up at 150 give 50 > 10, so onSlide(-1) is called.
                // Returning true takes the gesture from the child, which then receives
                // ACTION_CANCEL instead of ACTION_UP, so a swipe does not also click it. Moves of
                // 10 px or less fall through to the superclass.
                if (upX - downX > 10 && !doubleFlag) {
                    // 向右滑
                    if (slideCallback != null) {
                        this.slideCallback.onSlide(-1);
                    }

                    return true;
                }
                else if (upX - downX < -10 && !doubleFlag) {
                    if (slideCallback != null) {
                        this.slideCallback.onSlide(1);
                    }

                    return true;
                }

                return super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
