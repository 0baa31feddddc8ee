/*
 * Draws a fixed-width 24-hour ruler and converts between positions on it and time values. At 4 px
 * per minute, with 20 px of padding on each side, the view is 1440 × 4 + 40 = 5800 px wide. Each
 * hour is 240 px wide and gets a label from 00 to 24, a long tick, a half-hour medium tick and
 * 10-minute short ticks on both the top and bottom edges. The static helpers format a second count
 * as two-digit hour, minute and second fields.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.blankj.utilcode.utils.ConvertUtils;
import com.vs98.tsclient.R;

public class TimeView extends View {

    private String[] labels;

    private int viewWidth;
    private int viewHeight;

    /**
     * Pixels per minute of the day; the value 4 sets every width below.
     */
    private int multiple;
    private int hourWidth;

    /**
     * Raw pixels, not converted from dp; this space lies to the left of the 00 mark and to the
     * right of 24.
     */
    private int sidePadding = 20;
    private int longTickLength = ConvertUtils.dp2px(10);
    private int mediumTickLength = ConvertUtils.dp2px(7);
    private int shortTickLength = ConvertUtils.dp2px(5);

    private int topPadding = ConvertUtils.dp2px(7);

    private int totalMinutes = 24 * 60;

    private Paint paint;

    public TimeView(Context context) {
        super(context);
        init(context);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public int getSpace() {
        return sidePadding;
    }

    public int getMultiple() {
        return multiple;
    }


    public int getTimewViewWidth() {
        return viewWidth;
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        this.multiple = 4;

        // 0:00-24:00, 共24小时
        this.viewWidth = totalMinutes * this.multiple + sidePadding * 2;

        // 25 labels because both 00 and 24 are drawn; single digits get a leading zero, for
        // example "07".
        labels = new String[25];
        for (int i=0; i<25; i++) {
            if (i < 10) {
                labels[i] = "0" + i;
            }else {
                labels[i] = i + "";
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 4 × 1440 / 24 = 240 px per hour.
        hourWidth = this.multiple * totalMinutes / 24;

        // The width is the fixed 5800 px regardless of the parent's width spec; only the height
        // comes from the parent.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int color = ContextCompat.getColor(getContext(), R.color.time_view_bg);
        canvas.drawColor(color);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(38);
        paint.setColor(0xffffffff);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int ascent = (int) fontMetrics.ascent;

        int bottom = viewHeight-topPadding;
        int top = topPadding;

        int x;
        for (int i=0; i<labels.length; i++) {

            // Label i sits at 240 × i + 20, so 00 is at 20 and 24 at 5780.
            x = hourWidth * i + sidePadding;

            // ascent is negative, so this centers the text vertically. Example: a height of 100
            // and an ascent of −35 give (100 + 35) / 2 = 67 in integer math.
            float y = (viewHeight - ascent) / 2;
            canvas.drawText(labels[i], x, y, paint);

            canvas.drawLine(x, bottom - longTickLength, x, bottom, paint);
            canvas.drawLine(x, top, x, top + longTickLength, paint);

            canvas.drawLine(x+hourWidth/2, bottom-mediumTickLength, x+hourWidth/2, bottom, paint);
            canvas.drawLine(x+hourWidth/2, top, x+hourWidth/2, top+mediumTickLength, paint);

            for (int j=0; j<6; j++) {
                // Steps of 240 / 6 = 40 px, one per 10 minutes; j = 0 overlaps the hour tick.
                int tickX = hourWidth * j/6 + x;
                canvas.drawLine(tickX, bottom-shortTickLength, tickX, bottom, paint);
                canvas.drawLine(tickX, top, tickX, top+shortTickLength, paint);
            }
        }
    }


    /**
     * Returns multiple × value / 60 without sidePadding, so 3600 gives 240, one hour on the ruler.
     * Start values round down unless that gives zero or less, in which case they round up: 7 gives
     * 28 / 60, floor 0, so ceil 1. End values always round up.
     */
    public int minutesToPixels(long minutes, boolean forStart) {
        if (forStart) {
            int res = (int) Math.floor(this.multiple * (float) minutes / 60);
            if (res > 0) {
                return res;
            }else {
                return (int) Math.ceil((float) minutes * this.multiple / 60);
            }
        }else {
            return (int) Math.ceil((float) minutes * this.multiple / 60);
        }
    }

    /**
     * With multiple 4, this is (pixels − 20) × 15. Example: 260 px, the 01 mark, gives 3600,
     * matching minutesToPixels(3600) = 240.
     */
    public int pixelsToMinutes(int pixels) {
        return (pixels - sidePadding) * 60 / this.multiple;
    }

    /**
     * Returns 60 / 4 = 15, the same per-pixel factor pixelsToMinutes uses.
     */
    public int getMinutesPerTick() {
        return 60 / this.multiple;
    }


    /**
     * Negative input gives "00". Example: 3725 seconds gives "01", and 100 hours or more gives
     * three digits.
     */
    public static String formatHours(long seconds) {
        if (seconds < 0) {
            return "00";
        }

        int hours = (int)(seconds / 3600);

        return hours < 10 ? "0" + hours : String.valueOf(hours);
    }

    public static String formatMinutes(long seconds) {
        if (seconds < 0) {
            return "00";
        }

        // Example: 3725 % 3600 = 125, and 125 / 60 gives "02".
        int minutes = (int)(seconds % 3600 / 60);

        return minutes < 10 ? "0" + minutes : String.valueOf(minutes);
    }

    public static String formatSeconds(long seconds) {
        if (seconds < 0) {
            return "00";
        }

        // Example: 3725 % 60 gives "05".
        int sec = (int)(seconds % 60);

        return sec < 10 ? "0" + sec : String.valueOf(sec);
    }

}
