package com.vs98.tsclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;

/**
 * One page of the picture browser: the picture fitted to the view, zoomed by pinch or double
 * tap and moved by drag while zoomed. Zoom 1 is the fitted size; a single tap is a click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Activity fromActivity;
    private int picType;
    private String picPath;
    private float zoom = 1f;
    private float minZoom = 1f;
    private float panX, panY;
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(zoom > minZoom ? minZoom : minZoom * 2);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                panX -= dx;
                panY -= dy;
                applyMatrix();
                return true;
            }
        });
    }

    /** The activity whose window gives the page its size until the view is laid out. */
    public void setFromeActivity(Activity activity) {
        this.fromActivity = activity;
    }

    public void setPicType(int type) {
        this.picType = type;
    }

    public void setPicPath(String path) {
        this.picPath = path;
        setContentDescription(path == null ? null : new File(path).getName());
    }

    public void setZoom(float zoom) {
        this.zoom = Math.min(zoom, MAX_ZOOM);
        panX = panY = 0;
        applyMatrix();
    }

    /** The smallest zoom pinch and double tap go back to; a larger current zoom is kept. */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        if (zoom < minZoom) {
            setZoom(minZoom);
        }
    }

    private void zoomTo(float newZoom) {
        zoom = Math.max(minZoom, Math.min(newZoom, MAX_ZOOM));
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, a drag moves the picture instead of turning the page.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > minZoom);
        }
        return true;
    }

    /** Fits the picture, scales it by the zoom and keeps it centred, or inside the view when larger. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || imageMatrix == null) {
            return;
        }
        float viewW = getWidth(), viewH = getHeight();
        if ((viewW == 0 || viewH == 0) && fromActivity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            fromActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            viewW = dm.widthPixels;
            viewH = dm.heightPixels;
        }
        float fit = Math.min(viewW / d.getIntrinsicWidth(), viewH / d.getIntrinsicHeight());
        float scale = fit * zoom;
        float w = d.getIntrinsicWidth() * scale, h = d.getIntrinsicHeight() * scale;
        panX = clampPan(panX, w, viewW);
        panY = clampPan(panY, h, viewH);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewW - w) / 2 + panX, (viewH - h) / 2 + panY);
        setImageMatrix(imageMatrix);
    }

    private static float clampPan(float pan, float size, float viewSize) {
        float limit = Math.max(0, (size - viewSize) / 2);
        return Math.max(-limit, Math.min(pan, limit));
    }
}
