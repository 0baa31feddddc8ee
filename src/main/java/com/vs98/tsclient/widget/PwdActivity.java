/*
 * Turns a four-digit passcode on or off, stored in the "conf" preferences under "protect" and
 * "pwd". With protection off, checking the box opens a digit keypad: the user types four digits,
 * taps the next prompt to keep them as the first entry, then types them again; a match saves the
 * code and flag. With protection on, the keypad appears first and the saved code must be typed
 * before the checkbox is shown, and unchecking it clears the flag and the code. The back key and
 * the left title button cancel a new code in progress and reset the keypad; otherwise they fall
 * through to the base class. cb is found in initData, so initData must run before initViews and
 * initListeners.
 */
package com.vs98.tsclient.widget;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.utils.SPUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.base.TsclientBaseActivity;
import com.vs98.tsclient.customview.MyApplication;

/**
 *@Description: 密码设置活动,用于设置应用
 */
public class PwdActivity extends TsclientBaseActivity {
    /**
     * Preferences file holding the "protect" flag and the "pwd" code.
     */
    private SPUtils spUtils = new SPUtils("conf");
    private RelativeLayout input_view;
    private TextView input_hint;
    private TextView input_hint_next;
    private TextView one;
    private TextView two;
    private TextView three;
    private TextView four;
    private TextView btn_preset_0;
    private TextView btn_preset_1;
    private TextView btn_preset_2;
    private TextView btn_preset_3;
    private TextView btn_preset_4;
    private TextView btn_preset_5;
    private TextView btn_preset_6;
    private TextView btn_preset_7;
    private TextView btn_preset_8;
    private TextView btn_preset_9;
    private Button btn_preset_del;
    private LinearLayout keyboard;
    private static final String TAG = "PwdActivity";
    /**
     * Digits typed so far, from zero to four characters.
     */
    private String inputPWd = "";
    /**
     * First entry of a new code, kept once the next prompt is tapped; empty otherwise.
     */
    private String pwdOne = "";
    /**
     * Copy of the "protect" flag: read in initViews and initListeners, set true when a new code is
     * saved, false when the box is unchecked.
     */
    private Boolean isPassword;
    private CheckBox cb;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pwd;
    }

    @Override
    public void initData() {
        super.setMiddleText(R.string.pwd_menu_info);
        cb = (CheckBox) findView(R.id.password_protection);
        keyboard = (LinearLayout) findView(R.id.keyboard);
        input_view = (RelativeLayout) findView(R.id.input_view);
        input_hint = (TextView) findView(R.id.input_hint);
        input_hint_next = (TextView) findView(R.id.input_hint_next);
        one = (TextView) findView(R.id.one);
        two = (TextView) findView(R.id.two);
        three = (TextView) findView(R.id.three);
        four = (TextView) findView(R.id.four);
        // "__" marks an empty digit slot; every reset restores all four.
        one.setText("__");
        two.setText("__");
        three.setText("__");
        four.setText("__");
        btn_preset_0 = (TextView) findView(R.id.btn_preset_0);
        btn_preset_1 = (TextView) findView(R.id.btn_preset_1);
        btn_preset_2 = (TextView) findView(R.id.btn_preset_2);
        btn_preset_3 = (TextView) findView(R.id.btn_preset_3);
        btn_preset_4 = (TextView) findView(R.id.btn_preset_4);
        btn_preset_5 = (TextView) findView(R.id.btn_preset_5);
        btn_preset_6 = (TextView) findView(R.id.btn_preset_6);
        btn_preset_7 = (TextView) findView(R.id.btn_preset_7);
        btn_preset_8 = (TextView) findView(R.id.btn_preset_8);
        btn_preset_9 = (TextView) findView(R.id.btn_preset_9);
        btn_preset_del = (Button) findView(R.id.btn_preset_del);
        // Digit keys, delete and the next prompt all go to this activity's onClick.
        btn_preset_0.setOnClickListener(this);
        btn_preset_1.setOnClickListener(this);
        btn_preset_2.setOnClickListener(this);
        btn_preset_3.setOnClickListener(this);
        btn_preset_4.setOnClickListener(this);
        btn_preset_5.setOnClickListener(this);
        btn_preset_6.setOnClickListener(this);
        btn_preset_7.setOnClickListener(this);
        btn_preset_8.setOnClickListener(this);
        btn_preset_9.setOnClickListener(this);
        btn_preset_del.setOnClickListener(this);
        input_hint_next.setOnClickListener(this);
    }

    @Override
    public void onLeftClick() {
        // A hidden checkbox means the keypad is showing. If no code is set, the new code is
        // abandoned; unchecking also runs the listener, which stores protect false and an empty
        // code. If a code is set, the base handles the click.
        if (cb.getVisibility() == View.GONE) {
            if (!isPassword) {
                cb.setChecked(false);
                inputPWd = "";
                pwdOne = "";
                one.setText("__");
                two.setText("__");
                three.setText("__");
                four.setText("__");
                input_view.setVisibility(View.GONE);
                keyboard.setVisibility(View.GONE);
                cb.setVisibility(View.VISIBLE);
            } else {
                super.onLeftClick();
            }
        } else {
            super.onLeftClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same rule as onLeftClick for the back key, returning true to consume it when a new code
        // is abandoned.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (cb.getVisibility() == View.GONE) {
                if (!isPassword) {
                    cb.setChecked(false);
                    inputPWd = "";
                    pwdOne = "";
                    one.setText("__");
                    two.setText("__");
                    three.setText("__");
                    four.setText("__");
                    input_view.setVisibility(View.GONE);
                    keyboard.setVisibility(View.GONE);
                    cb.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initViews() {
        // With protection on, the keypad is shown at once and the checkbox stays hidden until the
        // saved code is typed.
        isPassword = spUtils.getBoolean("protect");
        if (isPassword) {
            cb.setVisibility(View.GONE);
            input_view.setVisibility(View.VISIBLE);
            keyboard.setVisibility(View.VISIBLE);
            input_hint.setText(R.string.please_password);
            input_hint_next.setText("");
        } else {
            cb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_preset_0:
            case R.id.btn_preset_1:
            case R.id.btn_preset_2:
            case R.id.btn_preset_3:
            case R.id.btn_preset_4:
            case R.id.btn_preset_5:
            case R.id.btn_preset_6:
            case R.id.btn_preset_7:
            case R.id.btn_preset_8:
            case R.id.btn_preset_9:
                // The digit is taken from the pressed key's tag.
                String number = String.valueOf(v.getTag());
                // A fifth digit is ignored; the entry must be shortened with delete or reset
                // first.
                if (inputPWd.length() == 4) {
                    return;
                }
                inputPWd = inputPWd + number;
                // The new length picks the slot; for "37" the length is 2, so slot two shows 7.
                switch (inputPWd.length()) {
                    case 1:
                        one.setText(number);
                        break;
                    case 2:
                        two.setText(number);
                        break;
                    case 3:
                        three.setText(number);
                        break;
                    case 4:
                        four.setText(number);
                        if (isPassword) {
                            // A correct code clears the keypad and reveals the checkbox; a wrong
                            // one only toasts and leaves four digits, so only delete can change
                            // them.
                            if (inputPWd.equals(spUtils.getString("pwd"))) {
                                inputPWd = "";
                                one.setText("__");
                                two.setText("__");
                                three.setText("__");
                                four.setText("__");
                                cb.setVisibility(View.VISIBLE);
                                input_view.setVisibility(View.GONE);
                                keyboard.setVisibility(View.GONE);
                            } else {
                                ToastUtils.showShortToast(R.string.no_match_pwd);
                            }
                        } else {
                            // When setting a code, a stored first entry is compared; without one
                            // the user is prompted to tap next.
                            if (pwdOne.length() == 4) {
                                if (pwdOne.equals(inputPWd)) {
                                    isPassword = true;
                                    spUtils.putBoolean("protect", isPassword);
                                    spUtils.putString("pwd", pwdOne);
                                    pwdOne = "";
                                    inputPWd = "";
                                    one.setText("__");
                                    two.setText("__");
                                    three.setText("__");
                                    four.setText("__");
                                    ToastUtils.showShortToast(R.string.set_pwd_ok);
                                    // Sets the application's unlocked flag after a new code is
                                    // saved.
                                    MyApplication.getInstance().unlocked = true;
                                    cb.setVisibility(View.VISIBLE);
                                    input_view.setVisibility(View.GONE);
                                    keyboard.setVisibility(View.GONE);
                                } else {
                                    ToastUtils.showShortToast(R.string.no_match_pwd);
                                }
                            } else {
                                input_hint.setText(R.string.is_pwd_ok);
                                input_hint_next.setText(R.string.next_pwd);
                            }
                        }
                        break;
                }
                Log.e(TAG, "onClick: inputPWd" + inputPWd.length() + " pwdOne" + pwdOne.length());
                break;
            case R.id.btn_preset_del:
                if (inputPWd.length() > 0) {
                    // The shortened length names the slot that held the removed digit; "123"
                    // becomes "12", length 2, so slot three is cleared.
                    inputPWd = inputPWd.substring(0, inputPWd.length() - 1);
                    switch (inputPWd.length()) {
                        case 0:
                            one.setText("__");
                            break;
                        case 1:
                            two.setText("__");
                            break;
                        case 2:
                            three.setText("__");
                            break;
                        case 3:
                            four.setText("__");
                            // Deleting the fourth digit also clears the next prompt.
                            input_hint_next.setText("");
                            break;
                    }
                }
                Log.e(TAG, "onClick: inputPWd" + inputPWd.length() + " pwdOne" + pwdOne.length());
                break;
            case R.id.input_hint_next:
                // Next only acts with a full entry and no stored first entry; the keypad is
                // cleared for the second entry.
                if (inputPWd.length() == 4 && pwdOne.length() != 4) {
                    pwdOne = inputPWd;
                    inputPWd = "";
                    one.setText("__");
                    two.setText("__");
                    three.setText("__");
                    four.setText("__");
                }
                Log.e(TAG, "onClick: inputPWd" + inputPWd.length() + " pwdOne" + pwdOne.length());
                break;
        }
    }

    @Override
    public void initListeners() {
        isPassword = spUtils.getBoolean("protect");
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not trigger it.
        cb.setChecked(isPassword);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking only opens the keypad; nothing is saved until both entries match.
                if (isChecked) {
                    cb.setVisibility(View.GONE);
                    input_view.setVisibility(View.VISIBLE);
                    keyboard.setVisibility(View.VISIBLE);
                    input_hint.setText(R.string.please_password);
                    input_hint_next.setText("");
                } else {
                    // Unchecking turns protection off at once and erases the stored code.
                    isPassword = false;
                    spUtils.putBoolean("protect", isPassword);
                    spUtils.putString("pwd", "");
                }
            }
        });
    }
}
