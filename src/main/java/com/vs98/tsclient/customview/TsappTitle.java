/*
 * Implements a title bar made of three text views: left and right sides that act like buttons, and
 * a centered title. The three-argument constructor reads the tsapptitle styled attributes into
 * fields. setupViews then creates the views, styles them from those fields and adds them with
 * RelativeLayout rules. Taps are reported to an optional TitleClickListener as tags 1 (left), 2
 * (right) and 3 (middle, after three quick taps), while a left tap without interception finishes
 * the hosting Activity. Later setters swap texts and icons, and refreshView hides sides left
 * empty.
 */
package com.vs98.tsclient.customview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsclient.R;

public class TsappTitle extends RelativeLayout implements View.OnClickListener {

    /**
     * Attribute values are read once in applyAttributes and consumed by setupViews; changing them
     * afterwards has no effect on the views.
     */
    private Drawable leftBackground, leftIcon, rightBackground, rightIcon, middleDrawable;

    private String leftText, rightText, middleText;
    /**
     * A background color of 0, the value when the attribute is absent, leaves the drawable
     * background set in styleTextView in place.
     */
    private int leftTextColor, leftBackgroundColor, rightTextColor, rightBackgroundColor, middleTextSize, middleTextColor;
    private int leftTextSize, rightTextSize;

    public TextView leftView, rightView;
    private TextView middleView;
    private RelativeLayout.LayoutParams leftParams, rightParams, middleParams;

    /**
     * When true, a left tap goes to the listener as tag 1 instead of finishing the Activity.
     */
    private boolean intercept;
    private TitleClickListener listener;

    public interface TitleClickListener {
        void onTitleAction(int actionTag);
    }

    public void setListener(TitleClickListener listener) {
        this.listener = listener;
    }

    public TsappTitle(Context context) {
        this(context, null);
    }

    public TsappTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TsappTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 第一步：获取自定义属性
        applyAttributes(attrs, defStyleAttr);
        setupViews();
    }

    public void setInterceptTag(boolean intercept) {
        this.intercept = intercept;
    }

    /**
     * Only attributes actually set are visited. Texts of absent colors and sizes keep the same
     * fallbacks as below; other absent fields keep 0 or null.
     */
    @SuppressWarnings("deprecation")
    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        // Defaults set before the attribute loop, used whenever the attribute is absent or no
        // TypedArray comes back.
        leftTextColor = middleTextColor = rightTextColor = Color.BLACK;
        leftTextSize = 20;
        middleTextSize = rightTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics());
        // 第一步：通过obtainStyledAttributes获取自定义属性
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.tsapptitle, defStyleAttr, 0);
        if (ta == null) {
            return;
        }
        // 第二步：获取当前属性的个数
        int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = ta.getIndex(i);
            // 分别作相应处理
            switch (attr) {
                case R.styleable.tsapptitle_leftBackground:
                    leftBackground = ta.getDrawable(attr);
                    break;
                case R.styleable.tsapptitle_leftBackgroundColor:
                    leftBackgroundColor = ta.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.tsapptitle_leftIcon:
                    leftIcon = ta.getDrawable(attr);
                    break;
                case R.styleable.tsapptitle_leftText:
                    leftText = ta.getString(attr);
                    break;
                case R.styleable.tsapptitle_leftTextColor:
                    leftTextColor = ta.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.tsapptitle_leftTextSize:
                    // With getDimension the fallback is 20 px. The middle and right sizes instead fall back to
                    // 20 sp converted to pixels.
                    leftTextSize = (int) ta.getDimension(attr, 20);
                    break;

                case R.styleable.tsapptitle_middleTextSize:
                    middleTextSize = ta.getDimensionPixelSize(attr, (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                                    getContext().getResources().getDisplayMetrics()));
                    break;
                case R.styleable.tsapptitle_middleText:
                    middleText = ta.getString(attr);
                    break;
                case R.styleable.tsapptitle_middleTextColor:
                    middleTextColor = ta.getColor(attr, Color.BLACK);
                    break;

                case R.styleable.tsapptitle_rightBackground:
                    rightBackground = ta.getDrawable(attr);
                    break;
                case R.styleable.tsapptitle_rightBackgroundColor:
                    rightBackgroundColor = ta.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.tsapptitle_rightIcon:
                    rightIcon = ta.getDrawable(attr);
                    break;
                case R.styleable.tsapptitle_rightText:
                    rightText = ta.getString(attr);
                    break;
                case R.styleable.tsapptitle_rightTextColor:
                    rightTextColor = ta.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.tsapptitle_rightTextSize:
                    rightTextSize = ta.getDimensionPixelSize(attr, (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                                    getResources().getDisplayMetrics()));
                    break;
            }
        }
        // Returns the TypedArray to the framework's pool; it must not be read after this.
        ta.recycle();
    }

    private void setupViews() {
        leftView = new TextView(getContext());
        rightView = new TextView(getContext());
        middleView = new TextView(getContext());
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        middleView.setOnClickListener(new OnClickListener() {
            // Times of the last three taps, oldest first.
            long[] mHits = new long[3];
            @Override
            public void onClick(View v) {
                // Shifts out the oldest time and appends the newest; the action fires when the
                // oldest of the three is within 500 ms. Taps at 1000, 1200 and 1400 ms give 1000
                // >= 1400 - 500, so tag 3 is sent.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    if (listener != null) {
                        listener.onTitleAction(3);
                    }
                }
            }
        });

        // For the left view the icon goes into the leftIcon slot, and for the right view into the
        // rightIcon slot. styleTextView sets the text size in sp, and the COMPLEX_UNIT_PX calls
        // below replace it, so the stored sizes end up read as pixels.
        styleTextView(leftView, leftText, leftBackground, leftBackgroundColor, null, leftIcon, leftTextColor, leftTextSize);
        styleTextView(rightView, rightText, rightBackground, rightBackgroundColor, rightIcon, null, rightTextColor, rightTextSize);

        middleView.setText(middleText);
        middleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleTextSize);
        middleView.setTextColor(middleTextColor);
        middleView.setCompoundDrawables(middleDrawable, null, null, null);

        leftView.setText(leftText);
        leftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        // Full height and content width, pinned to the left edge; the right view mirrors this on
        // the right edge.
        leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(leftView, leftParams);

        rightView.setText(rightText);
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
        rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(rightView, rightParams);

        middleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Added last and centered, so the title sits over the middle and is drawn above the side
        // views where they overlap.
        middleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(middleView, middleParams);
    }

    @TargetApi(16)
    public void styleTextView(TextView view, String text, Drawable bg, int bgColor,
                              Drawable rightIcon, Drawable leftIcon, int textColor, int textSize) {
        // setCompoundDrawables draws a drawable within its bounds, so each icon first gets bounds
        // of its minimum size. When both icons are given, the left one is set last and replaces
        // the right one.
        if (rightIcon != null) {
            rightIcon.setBounds(0, 0, rightIcon.getMinimumWidth(),
                    rightIcon.getMinimumHeight());
            view.setCompoundDrawables(null, null, rightIcon, null);
        }
        if (leftIcon != null) {
            leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(),
                    leftIcon.getMinimumHeight());
            view.setCompoundDrawables(leftIcon, null, null, null);
        }

        view.setPadding(dipToPx(20), 0, dipToPx(20), 0);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setBackground(bg);
        // This runs after setBackground, so a color that is set replaces bg as the background.
        if (bgColor != 0) {
            view.setBackgroundColor(bgColor);
        }
    }

    // dp转换为像素点
    public int dipToPx(float dip) {
        // Rounds to the nearest pixel: 20 dp at density 1.5 gives 30.5, cast to 30; at density 2.0
        // it gives 40.5, cast to 40.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, only the left tap acts, finishing the Activity when not
        // intercepted.
        if (listener != null || v == leftView && !intercept) {
            // Reached only when a listener is set or for a left tap that is not intercepted, so
            // listener is non-null in the tag 1 and tag 2 branches.
            if (v == leftView) {
                // intercept 为 true 时交给监听处理，否则直接结束当前 Activity
                if (intercept) {
                    listener.onTitleAction(1);
                } else {
                    if (getContext() instanceof Activity) {
                        Activity activity = (Activity) getContext();
                        activity.finish();
                        // Called right after finish so the closing Activity uses these enter and
                        // exit animations.
                        activity.overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
                    }
                }
            } else if (v == rightView) {
                listener.onTitleAction(2);
            } else if (v == middleView) {
                listener.onTitleAction(3);
            }
        }
    }

    /**
     * An Integer is a string resource id and a String is literal text; any other type, or null,
     * leaves the title unchanged.
     */
    public void setMiddleText(Object id) {

        if (id instanceof Integer) {
            middleView.setText(getResources().getString((Integer) id));
        } else if (id instanceof String) {
            middleView.setText((String) id);
        }

    }

    /**
     * The id must be a valid string resource; unlike setLeftText, there is no case for 0.
     */
    public void setRightText(int id) {

        rightView.setText(getResources().getString(id));

    }

    /**
     * An id of 0 clears the text; any other id is looked up as a string resource.
     */
    public void setLeftText(int id) {
        if (id == 0) {
            leftView.setText("");
        } else {
            leftView.setText(getResources().getString(id));
        }

    }

    public void clearRightDrawables() {
        rightView.setCompoundDrawables(null, null, null, null);
    }

    public void clearLeftDrawables() {
        leftView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Sets the drawable as the right-hand compound icon at its minimum size and replaces all other
     * compound drawables on that view; the background is not touched.
     */
    public void setRightBgDrawable(int id) {
        Drawable rightIcon = getResources().getDrawable(id);
        if (rightIcon != null) {
            rightIcon.setBounds(0, 0, rightIcon.getMinimumWidth(),
                    rightIcon.getMinimumHeight());
            rightView.setCompoundDrawables(null, null, rightIcon, null);
        }
    }

    /**
     * Only VISIBLE and GONE are applied; INVISIBLE and any other value are ignored, and null
     * throws on unboxing.
     */
    public void setVisib(Integer visibility) {
        if (visibility == View.VISIBLE) {
            setVisibility(visibility);
        } else if (visibility == View.GONE) {
            setVisibility(visibility);
        }
    }
    /**
     * Works like setRightBgDrawable on the left side and replaces all compound drawables of the
     * left view.
     */
    public void setLeftDrawable(int id) {
        Drawable icon = getResources().getDrawable(id);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getMinimumWidth(),
                    icon.getMinimumHeight());
            leftView.setCompoundDrawables(icon, null, null, null);
        }
    }

    /**
     * Shows each side only when it has text or an icon, so an empty side takes no taps, and lays
     * the bar out again for the texts set since.
     */
    public void refreshView() {
        // Indices 0 and 2 of getCompoundDrawables are the left and right drawables; the top and
        // bottom ones are not checked.
        for (TextView side : new TextView[]{leftView, rightView}) {
            boolean empty = side.getText().length() == 0 && side.getCompoundDrawables()[0] == null
                    && side.getCompoundDrawables()[2] == null;
            side.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        requestLayout();
    }
}
