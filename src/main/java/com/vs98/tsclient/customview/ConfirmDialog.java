/*
 * Builds and shows a two-button confirmation dialog from a custom layout as soon as it is
 * constructed. The constructor stores the title resource, the message and an optional callback.
 * buildDialog then fills the views, wires the buttons and calls showDialog, which keeps the shown
 * dialog so each button can dismiss it after notifying the callback.
 */
package com.vs98.tsclient.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vs98.tsclient.R;

public class ConfirmDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TextView titleView, infoView, cancelButton, confirmButton;
    private @StringRes
    int titleRes;
    /**
     * Treated as a string resource id when it is an Integer and as literal text when it is a
     * String; any other value, or null, leaves the message view as the layout defines it.
     */
    private Object info;
    private Context context;
    private ConfirmCallback callback;

    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    public ConfirmDialog(Context context, ConfirmCallback confirmCallback, @StringRes int titleRes, Object info) {
        this.context = context;
        this.callback = confirmCallback;
        this.titleRes = titleRes;
        this.info = info;
        buildDialog();
    }

    private void buildDialog() {
        builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.mydialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        infoView = (TextView) view.findViewById(R.id.dialog_info);
        cancelButton = (Button) view.findViewById(R.id.dialog_cancel);
        confirmButton = (Button) view.findViewById(R.id.dialog_confirm);
        titleView.setText(titleRes);
        if (info instanceof Integer) {
            infoView.setText((int) info);
        } else if (info instanceof String) {
            infoView.setText((String) info);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
                // Runs after the callback. The dialog field is set by showDialog at the end of
                // buildDialog, before any tap can arrive.
                dialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm();
                }
                dialog.dismiss();
            }
        });
        showDialog();
    }

    public void showDialog() {
        dialog = builder.show();
    }
}
