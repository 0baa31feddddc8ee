/*
 * Builds and shows one permission prompt dialog at a time through a shared instance. buildDialog
 * creates a non-cancelable AlertDialog whose positive button opens the system app details settings
 * screen for the calling app's package, and whose negative button either shows a toast or finishes
 * the activity. Calls chain, as in getInstance().buildDialog(...).show(). buildDialog must run
 * before show or dismiss, which do nothing while no dialog exists. Each buildDialog call replaces
 * the stored dialog, so only the latest one can be shown or dismissed.
 */
package com.vs98.tsclient.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.utils.ToastUtils;
import com.vs98.tsclient.R;

public class DialogManager {

    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    public static DialogManager instance = new DialogManager();

    //单例模式定义一个AlertDialog
    private DialogManager() {

    }

    public static DialogManager getInstance() {
        return instance;
    }

    //初始化AlertDialog
    public DialogManager buildDialog(final Activity activity, int messageResId, final int toastResId) {
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(messageResId);
        builder.setCancelable(false);
        //点击确定按钮的动作
        builder.setPositiveButton(R.string.set_permision, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }
        });

        //点击取消按钮的动作
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (toastResId > 0) {
                    ToastUtils.showLongToast(toastResId);
                } else {
                    activity.finish();
                }
            }
        });
        dialog = builder.create();
        return this;
    }

    //显示AlertDialog
    public DialogManager show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    //隐藏AlertDialog
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
