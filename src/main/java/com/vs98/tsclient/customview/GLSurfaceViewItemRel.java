package com.vs98.tsclient.customview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gl2jni.GLView;
import com.vs98.tsclient.R;

/**
 * One preview window: the GLView its player draws into and an add image shown while the window is
 * empty. Taps, double taps and horizontal flings on the window, and taps on the add image, are
 * reported to the ItemRelListener with the window's index.
 */
public class GLSurfaceViewItemRel extends RelativeLayout {

    public interface ItemRelListener {
        void onSingleTapConfirmed(int idx);

        void onDoubleTap(int idx);

        /**
         * @param direction 1 for a fling to the right (back to the previous window), -1 for a fling
         *                  to the left (on to the next)
         */
        void onFling(int idx, int direction);

        void onAddClick(int idx);
    }

    /**
     * A fling must move this far sideways, in pixels, and more sideways than up or down.
     */
    private static final int FLING_MIN_DISTANCE = 50;

    public GLView glView;
    private ImageView addImage;
    private int index;
    private ItemRelListener listener;
    private GestureDetector gestureDetector;

    public GLSurfaceViewItemRel(Context context) {
        super(context);
        glView = new GLView(context);
        addView(glView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addImage = new ImageView(context);
        addImage.setImageResource(R.drawable.add_dev_m);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(addImage, params);
        addImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddClick(index);
                }
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapConfirmed(index);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTap(index);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || listener == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) < FLING_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)) {
                    return false;
                }
                listener.onFling(index, dx > 0 ? 1 : -1);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setGlViewItemEvent(ItemRelListener listener) {
        this.listener = listener;
    }

    public void setAddImgVisibe(int visibility) {
        addImage.setVisibility(visibility);
    }

    public void hideAddImage() {
        addImage.setVisibility(View.GONE);
    }
}
