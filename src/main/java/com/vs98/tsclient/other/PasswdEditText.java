/*
 * Password field with an eye icon in the right compound drawable slot that switches the text
 * between hidden and visible when tapped. The constructors chain down to the three-argument one,
 * which installs the closed eye only if no right drawable came from the attributes. A touch that
 * lifts inside the icon's area flips passwordVisible, swaps the icon through setmDrawableRight and
 * changes the input type to match.
 */
package com.vs98.tsclient.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.vs98.tsclient.R;

public class PasswdEditText extends AppCompatEditText {
    private Drawable rightDrawable;
    private boolean passwordVisible = false; // 是否显示密码

    public PasswdEditText(Context context) {
        this(context,null);
    }

    public PasswdEditText(Context context, AttributeSet attrs) {
        this(context, attrs,android.R.attr.editTextStyle);
    }

    public PasswdEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRightDrawable();
    }


    private void initRightDrawable() {
        rightDrawable = getCompoundDrawables()[2];
        if (rightDrawable == null) {
            setmDrawableRight(passwordVisible);
        }
    }


    /**
     * Loads the open or closed eye at half its intrinsic width and height, so a 48x48 icon is
     * drawn at 24x24. It goes into slot 2, and the left, top and bottom drawables are kept.
     */
    public void setmDrawableRight(boolean pwdVisible) {
        //判断状态设置 眼睛图片
        int resId;
        if (!pwdVisible) {
            resId = R.drawable.icon_close_eye;
        } else {
            resId = R.drawable.icon_open_eye;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rightDrawable = getResources().getDrawable(resId, null);
        } else {
            rightDrawable = getResources().getDrawable(resId);
        }
        rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth() / 2, rightDrawable.getIntrinsicHeight() / 2);
        //添加控件
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawable = getCompoundDrawables()[2];
            //如果没有按到图片，跳过
            boolean isClean = (event.getX() > getWidth() - getTotalPaddingRight()) &&
                    (event.getX() < getWidth() - getPaddingRight());
            // The tap counts only when x lies between the start of the total right padding and the
            // inner edge of the plain padding. For example, width 500, total right padding 80 and
            // padding 20 give an x range of 420 to 480, both ends excluded.
            if (drawable != null && isClean) {
                passwordVisible = !passwordVisible;
                setmDrawableRight(passwordVisible);
                //点击了显示或者隐藏，重新设置选择位置。
                if (passwordVisible) {
                    setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  //设置为可见的密码
                } else {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); //设置密码隐藏
                }

                // Moves the cursor to the end after the input type change, so typing continues
                // after the last character.
                this.setSelection(this.getText().length());
            }
        }

        return super.onTouchEvent(event);
    }

}
