/*
 * Shows a progress-style dialog with a status line that closes itself after a delay. The
 * constructor inflates the layout and creates the dialog once. showForDuration shows it and queues
 * a delayed message on the handler, whose handling calls dismiss. The showMessage variants set the
 * status text after showing.
 */
package com.vs98.tsclient.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vs98.tsclient.R;

public class LoadingDialog {
    private Context context;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TextView stateInfoView;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object, and the delayed dismiss runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                dismiss();
            }
            super.handleMessage(msg);
        }
    };
    public LoadingDialog(Context context) {
        this.context = context;
        Looper.getMainLooper();
        builder = new AlertDialog.Builder(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.rogressbar_layout, null, true);
        stateInfoView = (TextView) view.findViewById(R.id.stateInfo);
        builder.setView(view);
        dialog = builder.create();
        // Taps outside the dialog do not close it, so it stays until the timer fires or dismiss is
        // called.
        dialog.setCanceledOnTouchOutside(false);
    }
    //带关闭时间的弹框自动关闭
    public void showForDuration(int timeToLive) {
        if (dialog == null) {
            dialog = builder.show();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        // Message 1 triggers dismiss. Each call replaces an earlier pending one.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, timeToLive);
    }
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //默认显示2000 毫秒自动关闭
    public void showMessage(int resId) {
        // The text is set after showing, and resId must be a string resource id.
        showForDuration(2000);
        stateInfoView.setText(context.getResources().getString(resId));
    }
    //显示毫秒数自动关闭
    public void showMessageFor(int resId, int timeToLive) {
        showForDuration(timeToLive);
        stateInfoView.setText(context.getResources().getString(resId));
    }
}
