/*
 * Thin static wrappers over the support LocalBroadcastManager for the given context, so the
 * broadcasts registered and sent through them stay inside this app's process. ConnectionMonitor
 * listens and MyNetworkStateService sends through these wrappers.
 */
package com.vs98.tsclient.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastUtils {

    /**
     * 应用内广播接收器
     * */
    public static void registerReceiver(Context mContext, BroadcastReceiver mBroadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * 取消应用内广播接收器
     * */
    public static void unregisterReceiver(Context mContext, BroadcastReceiver mBroadcastReceiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * 应用内广播发送
     * */
    public static void sendBroadcast(Context mContext, Intent intent) {
        // Receivers registered through registerReceiver with a filter matching the intent's action
        // get the intent.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
