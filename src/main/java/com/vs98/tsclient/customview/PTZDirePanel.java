/*
 * Four-button direction pad that sends a command to the PTZ listener while a button is held. Each
 * button's tag is its command code. Touching down sends the code with 40 at once and starts a
 * Timer that resends it every 500 ms; lift or cancel sends 0, 0, 0 and stops the timer.
 * currentCode is written on the UI thread and read by the timer thread.
 */
package com.vs98.tsclient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.manager.WndManager;

import java.util.Timer;
import java.util.TimerTask;

public class PTZDirePanel extends RelativeLayout {
    private TextView topButton;
    private TextView leftButton;
    private TextView rightButton;
    private TextView downButton;

    public PTZDirePanel(Context context) {
        super(context);
        init(context);
    }

    public PTZDirePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PTZDirePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        View view = View.inflate(context, R.layout.float_pzt_panel, null);

        topButton = view.findViewById(R.id.ptzTop);
        // The touch listener reads these tags back as the codes to send; one listener serves all
        // four buttons.
        topButton.setTag(5);
        leftButton = view.findViewById(R.id.ptzLeft);
        leftButton.setTag(7);
        rightButton = view.findViewById(R.id.ptzRight);
        rightButton.setTag(3);
        downButton = view.findViewById(R.id.ptzDown);
        downButton.setTag(1);

        View.OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int direct = (Integer)view.getTag();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        currentCode = direct;

                        if (controller != null) {
                            // startRepeat schedules with no delay, so a second command follows
                            // right after this one. No timer starts while no controller is set.
                            controller.sendPtzCommand(currentCode, 40, 0);
                            startRepeat();
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (controller != null) {
                            controller.sendPtzCommand(0, 0, 0);
                        }

                        // Runs even when no controller is set, so any running timer is cancelled
                        // at the end of the press.
                        stopRepeat();

                        break;
                    default:
                        break;
                }

                // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP or
                // ACTION_CANCEL.
                return true;
            }
        };

        topButton.setOnTouchListener(listener);
        leftButton.setOnTouchListener(listener);
        rightButton.setOnTouchListener(listener);
        downButton.setOnTouchListener(listener);

        // The layout was inflated without a parent, so it becomes a child of this panel only here.
        addView(view);
    }

    private WndManager.PtzListener controller;

    public void setListener(WndManager.PtzListener controller) {
        this.controller = controller;
    }

    private int currentCode;

    private Timer repeatTimer;
    private void stopRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    /**
     * Cancels any running timer first so that only one repeats. Each press creates a new Timer
     * thread, and the task runs there rather than on the UI thread.
     */
    private void startRepeat() {
        stopRepeat();

        repeatTimer = new Timer();

        repeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.sendPtzCommand(currentCode, 40, 0);
                }
            }
        }, 0, 500);
    }

}
