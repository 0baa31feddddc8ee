/*
 * Shows a small popup of three check boxes for 4, 9 or 16 windows above a given view. The
 * constructor inflates the layout from the Activity, registers this object on each box and
 * measures the content once, so its size is known before showing. toggleAt either dismisses an
 * open popup, or checks the box matching the current count and shows the popup centered above the
 * view. onCheckedChanged unchecks the other boxes when one is checked and closes the popup on any
 * change.
 */
package com.vs98.tsclient.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.blankj.utilcode.utils.ConvertUtils;
import com.vs98.tsclient.R;

public class ViewCountPopup implements CompoundButton.OnCheckedChangeListener {

    private PopupWindow popupWindow;
    private View contentView, anchorView;
    private CheckBox fourWindowsBox, nineWindowsBox, sixteenWindowsBox;

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public ViewCountPopup(Context context, View anchorView) {
        this.anchorView = anchorView;
        // The context is cast, so it must be an Activity.
        contentView = ((Activity) context).
                getLayoutInflater().
                inflate(R.layout.view_count_control_bar_vertical, null);
        fourWindowsBox = (CheckBox) contentView.findViewById(R.id.home_four_windows);
        nineWindowsBox = (CheckBox) contentView.findViewById(R.id.home_nine_windows);
        sixteenWindowsBox = (CheckBox) contentView.findViewById(R.id.home_sixteen_windows);
        fourWindowsBox.setOnCheckedChangeListener(this);
        nineWindowsBox.setOnCheckedChangeListener(this);
        sixteenWindowsBox.setOnCheckedChangeListener(this);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches and a transparent background let a tap outside dismiss the popup, and
        // focusability lets it take key input such as back.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // UNSPECIFIED lets the content take its full natural size, which toggleAt later reads
        // through getMeasuredWidth and getMeasuredHeight.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }

    public void toggleAt(View view, int count) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        if (!popupWindow.isShowing()) {
            // Counts other than 4, 9 and 16 leave the boxes as they were.
            switch (count) {
                case 4:
                    fourWindowsBox.setChecked(true);
                    nineWindowsBox.setChecked(false);
                    sixteenWindowsBox.setChecked(false);
                    break;
                case 9:
                    fourWindowsBox.setChecked(false);
                    nineWindowsBox.setChecked(true);
                    sixteenWindowsBox.setChecked(false);
                    break;
                case 16:
                    fourWindowsBox.setChecked(false);
                    nineWindowsBox.setChecked(false);
                    sixteenWindowsBox.setChecked(true);
                    break;
            }
            // Shown after the boxes are set, as setting one dismisses it (onCheckedChanged).
            // Centers the popup over the view and places it 5 dp above. A view at x=100 with width
            // 200 and content width 120 gives x = 100 + 40 = 140.
            popupWindow.showAtLocation(
                    view, Gravity.NO_GRAVITY,
                    position[0] + (view.getWidth() - contentView.getMeasuredWidth()) / 2,
                    position[1] - contentView.getMeasuredHeight() - ConvertUtils.dp2px(5));
        } else {
            // A call while the popup is shown closes it without changing the boxes.
            popupWindow.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking another box that was checked calls this method again for that box with
        // isChecked false; such a call skips the unchecking and only dismisses again. Checking
        // nine while four is checked, for example, unchecks four, and both calls dismiss.
        switch (buttonView.getId()) {
            case R.id.home_four_windows:
                if (fourWindowsBox.isChecked()) {
                    nineWindowsBox.setChecked(false);
                    sixteenWindowsBox.setChecked(false);
                }
                popupWindow.dismiss();
                break;
            case R.id.home_nine_windows:
                if (nineWindowsBox.isChecked()) {
                    fourWindowsBox.setChecked(false);
                    sixteenWindowsBox.setChecked(false);
                }
                popupWindow.dismiss();
                break;
            case R.id.home_sixteen_windows:
                if (sixteenWindowsBox.isChecked()) {
                    nineWindowsBox.setChecked(false);
                    fourWindowsBox.setChecked(false);
                }
                popupWindow.dismiss();
                break;
        }
    }

}
