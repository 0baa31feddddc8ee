/*
 * Reserves a gap of one density-independent pixel after each child of a RecyclerView in
 * getItemOffsets and paints it light grey in onDraw; both read the same orientation and size, so
 * the painted strip lands exactly in the reserved space.
 */
package com.vs98.tsclient.d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A thin divider for a RecyclerView: HORIZONTAL (0) draws a line under each row of a list,
 * VERTICAL (1) a line to the right of each column.
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int size;
    private final Paint paint = new Paint();

    public DividerItemDecoration2(Context context, int orientation) {
        this.orientation = orientation;
        // One dip is converted to pixels and truncated, then kept at least 1 so the line never
        // vanishes on low-density screens; at density 0.75 the cast gives 0 and the max gives 1,
        // while at 3.0 it gives 3.
        size = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        paint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than HORIZONTAL is treated as VERTICAL.
        if (orientation == HORIZONTAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == HORIZONTAL) {
                c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + size, paint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + size,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
