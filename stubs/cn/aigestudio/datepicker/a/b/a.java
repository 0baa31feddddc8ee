// Stands in for the day decoration of the AigeStudio DatePicker library (not served; the name is the
// obfuscated one the app uses): f draws into the cell of each decorated day.
package cn.aigestudio.datepicker.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class a {
    /** Draws the decoration in a decorated day's cell rect, with a fresh paint. */
    public abstract void f(Canvas canvas, Rect rect, Paint paint);
}
