package com.vs98.tsclient.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line status text of a preview window that scrolls as a marquee when it is too long. A
 * marquee runs only on a focused view, so this view always reports itself focused.
 */
public class HorseTextView extends TextView {
    public HorseTextView(Context context) {
        super(context);
        init();
    }

    public HorseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
