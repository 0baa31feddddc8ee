/*
 * PTZ control panel built from the activity_ptz layout plus 32 generated preset buttons. A preset
 * button's view id is its 1-based number: a click sends command 35 with that number, and a long
 * click sends 33 with it and shows a toast. Six lens buttons carry codes 12 to 17 as tags. Each
 * sends its code once on touch down, repeats it every 500 ms on a Timer thread and sends 0, 0, 0
 * on release. currentCode and speed are shared between the touch handler and that timer.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.utils.ConvertUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;
import com.vs98.tsclient.manager.WndManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PTZview extends LinearLayout implements Button.OnClickListener, Button.OnLongClickListener, View.OnTouchListener {
    private Timer repeatTimer;
    private int currentCode;
    /**
     * Value the repeat timer sends with currentCode; set on each touch down.
     */
    private int speed;

    private List<Button> presetButtons = new ArrayList<>();
    private final int presetCount = 32;

    Button apertureReduceButton;
    Button apertureAddButton;
    Button zoomReduceButton;
    Button zoomAddButton;
    Button focusReduceButton;
    Button focusAddButton;

    public PTZview(Context context) {
        super(context);
        init(context);
    }

    public PTZview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PTZview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private WndManager.PtzListener controller;

    public void setController(WndManager.PtzListener controller) {
        this.controller = controller;
    }

    public void init(Context context) {
        View view = View.inflate(context, R.layout.activity_ptz, null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LinearLayout presetView = view.findViewById(R.id.preset_view);
        // One params object, 36 × 36 dp with a 5 dp left margin, is shared by every preset button.
        LayoutParams buttonParam = new LayoutParams(ConvertUtils.dp2px(36), ConvertUtils.dp2px(36));
        buttonParam.setMargins(ConvertUtils.dp2px(5), 0, 0, 0);
        for (int i=0; i<presetCount; i++) {
            Button presetButton = new Button(context);
            presetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // Example: i = 4 gives the text "5" and id 5, which onClick and onLongClick pass on as
            // the preset number.
            presetButton.setText(String.valueOf(i + 1));
            presetButton.setTextColor(0xffffffff);
            presetButton.setId(i+1);
            presetButton.setBackgroundResource(R.drawable.preset_bg);
            presetView.addView(presetButton, buttonParam);

            presetButtons.add(presetButton);
        }

        // Inflated without a parent, so the match-parent params are set before the view is added.
        view.setLayoutParams(params);
        addView(view);

        apertureReduceButton = view.findViewById(R.id.aperture_redu);
        apertureAddButton = view.findViewById(R.id.aperture_add);
        zoomReduceButton = view.findViewById(R.id.zoom_redu);
        zoomAddButton = view.findViewById(R.id.zoom_add);
        focusReduceButton = view.findViewById(R.id.focus_redu);
        focusAddButton = view.findViewById(R.id.focus_add);

        // listener
        for (Button button: this.presetButtons) {
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }

        apertureReduceButton.setOnTouchListener(this);
        // These tags are the codes onTouch sends; all six fall in 12 to 17, which selects speed
        // 10.
        apertureReduceButton.setTag(13);
        apertureAddButton.setOnTouchListener(this);
        apertureAddButton.setTag(12);
        zoomReduceButton.setOnTouchListener(this);
        zoomReduceButton.setTag(15);
        zoomAddButton.setOnTouchListener(this);
        zoomAddButton.setTag(14);
        focusReduceButton.setOnTouchListener(this);
        focusReduceButton.setTag(17);
        focusAddButton.setOnTouchListener(this);
        focusAddButton.setTag(16);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (controller != null) {
            controller.sendPtzCommand(35, id, 0);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();

        if (controller != null) {
            controller.sendPtzCommand(33, id, 0);

            ToastUtils.showShortToastSafe(R.string.set_ok);
        }

        // Returning true consumes the long press, so onClick does not also fire and send 35.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getAction();
        // Set before the switch, so every event, including up and cancel, updates the code the
        // timer sends.
        currentCode = (Integer)view.getTag();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (controller != null) {
                    // Example: zoom add has tag 14, so speed is 10; the immediate command carries
                    // 40 and each timer repeat carries 10.
                    speed = currentCode >= 12 && currentCode <= 17 ? 10 : 40;
                    controller.sendPtzCommand(currentCode, 40, 0);
                    startRepeat();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (controller != null) {
                    // The stop command and the timer cancel happen only when a controller is set,
                    // the same condition under which the timer was started.
                    controller.sendPtzCommand(0, 0, 0);
                    stopRepeat();
                }

                break;

            default:
                break;
        }

        return true;
    }


    private void stopRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    /**
     * Cancels any running timer first so that only one repeats; with delay 0 the first send
     * happens right away, then every 500 ms.
     */
    private void startRepeat() {
        stopRepeat();

        repeatTimer = new Timer();

        repeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.sendPtzCommand(currentCode, speed, 0);
                }
            }
        }, 0, 500);
    }
}
