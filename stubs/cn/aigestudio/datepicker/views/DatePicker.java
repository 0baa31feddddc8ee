// Stands in for the DatePicker view of the AigeStudio DatePicker library (not served; names are the
// obfuscated ones the app uses): a month grid drawn with the colours of the theme a.d.b.
// The view is 8 rows of equal height and 7 columns of equal width: row 0 the title (tap column 0
// for the previous month, column 6 for the next), row 1 the weekday names from Sunday, rows 2-7 the
// weeks; day d sits in cell (offset + d - 1) where offset is the weekday of the 1st (Sunday 0), at
// column cell % 7, row 2 + cell / 7. A tap (its ACTION_UP) on a day in SINGLE mode reports it to
// the listener as "year-month-day" without leading zeros (e.g. "2024-3-5").
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DatePicker extends View {
    /** Receives the picked day. */
    public interface a {
        void a(String date);
    }

    private static final int ROWS = 8;
    private static final int DAY_TEXT = 0xFF333333;
    private static final Map<String, String> FESTIVALS = new HashMap<>();

    static {
        FESTIVALS.put("1-1", "New Year");
        FESTIVALS.put("5-1", "Labour Day");
        FESTIVALS.put("10-1", "National Day");
        FESTIVALS.put("12-25", "Christmas");
    }

    private final cn.aigestudio.datepicker.a.d.a theme = new cn.aigestudio.datepicker.a.d.b();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint decorPaint = new Paint();
    private final Rect cell = new Rect();
    private final String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
    private int year;
    private int month;
    private boolean festivalDisplay = true;
    private boolean todayDisplay = true;
    private cn.aigestudio.datepicker.a.b.a decor;
    private cn.aigestudio.datepicker.b.a mode;
    private a listener;
    private int pressedCell = -1;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        setBackgroundColor(Color.WHITE);
    }

    /** Shows month (1-12) of year. */
    public void a(int year, int month) {
        this.year = year;
        this.month = month;
        invalidate();
    }

    public void setFestivalDisplay(boolean display) {
        festivalDisplay = display;
        invalidate();
    }

    public void setTodayDisplay(boolean display) {
        todayDisplay = display;
        invalidate();
    }

    public void setDPDecor(cn.aigestudio.datepicker.a.b.a decor) {
        this.decor = decor;
        invalidate();
    }

    public void setMode(cn.aigestudio.datepicker.b.a mode) {
        this.mode = mode;
    }

    public void setOnDatePickedListener(a listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 336,
                getResources().getDisplayMetrics()), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * ROWS / 7, heightMeasureSpec));
    }

    /** Weekday of the 1st (Sunday 0) and the number of days of the shown month. */
    private int[] monthShape() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return new int[]{c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, c.getActualMaximum(Calendar.DAY_OF_MONTH)};
    }

    private void cellRect(int column, int row) {
        int w = getWidth() / 7;
        int h = getHeight() / ROWS;
        cell.set(column * w, row * h, (column + 1) * w, (row + 1) * h);
    }

    private void drawText(Canvas canvas, String text, int color, float size, float y) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cell.exactCenterX(), y - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        float size = Math.min(getWidth() / 7, getHeight() / ROWS) * 0.4f;
        cellRect(0, 0);
        paint.setColor(theme.c());
        canvas.drawRect(0, 0, getWidth(), cell.bottom, paint);
        drawText(canvas, "<", Color.WHITE, size, cell.exactCenterY());
        cellRect(3, 0);
        drawText(canvas, String.format("%d-%02d", year, month), Color.WHITE, size, cell.exactCenterY());
        cellRect(6, 0);
        drawText(canvas, ">", Color.WHITE, size, cell.exactCenterY());
        for (int i = 0; i < 7; i++) {
            cellRect(i, 1);
            drawText(canvas, weekdays[Calendar.SUNDAY + i], theme.j(), size * 0.8f, cell.exactCenterY());
        }
        int[] shape = monthShape();
        Calendar today = Calendar.getInstance();
        for (int day = 1; day <= shape[1]; day++) {
            int index = shape[0] + day - 1;
            cellRect(index % 7, 2 + index / 7);
            if (index == pressedCell) {
                paint.setColor(theme.k());
                canvas.drawRect(cell, paint);
            }
            String date = year + "-" + month + "-" + day;
            if (decor != null && cn.aigestudio.datepicker.a.a.a.a().b(date)) {
                decorPaint.reset();
                decor.f(canvas, cell, decorPaint);
            }
            boolean isToday = todayDisplay && today.get(Calendar.YEAR) == year
                    && today.get(Calendar.MONTH) + 1 == month && today.get(Calendar.DAY_OF_MONTH) == day;
            paint.setFakeBoldText(isToday);
            String festival = festivalDisplay ? FESTIVALS.get(month + "-" + day) : null;
            float y = festival == null ? cell.exactCenterY() : cell.top + cell.height() * 0.4f;
            drawText(canvas, String.valueOf(day), isToday ? theme.c() : DAY_TEXT, size, y);
            paint.setFakeBoldText(false);
            if (festival != null) {
                drawText(canvas, festival, theme.j(), size * 0.45f, cell.top + cell.height() * 0.78f);
            }
        }
    }

    /** (row - 2) * 7 + column for a point in the weeks, -2/-3 on the previous/next arrow, else -1. */
    private int cellAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0 || x < 0 || y < 0) return -1;
        int column = (int) (x / (getWidth() / 7f));
        int row = (int) (y / (getHeight() / (float) ROWS));
        if (column > 6 || row >= ROWS) return -1;
        if (row == 0) return column == 0 ? -2 : column == 6 ? -3 : -1;
        return row == 1 ? -1 : (row - 2) * 7 + column;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = cellAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedCell = index;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                pressedCell = -1;
                invalidate();
                performClick();
                if (index == -2 || index == -3) {
                    int m = year * 12 + month - 1 + (index == -2 ? -1 : 1);
                    a(m / 12, m % 12 + 1);
                    return true;
                }
                int[] shape = monthShape();
                int day = index - shape[0] + 1;
                if (index >= 0 && day >= 1 && day <= shape[1]
                        && mode == cn.aigestudio.datepicker.b.a.SINGLE && listener != null) {
                    listener.a(year + "-" + month + "-" + day);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedCell = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
