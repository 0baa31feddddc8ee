/*
 * Turns the in-app connection broadcasts sent by MyNetworkStateService into calls on a
 * ConnectionListener. startMonitoring registers a local receiver for the two custom actions and
 * stopMonitoring unregisters it. Stop must only follow start, because the receiver is null before
 * that.
 */
package com.vs98.tsclient.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 网络连接监听工具类
 * */
public class ConnectionMonitor {

    private Context context;
    private ConnectionListener listener;
    private BroadcastReceiver receiver;

    public ConnectionMonitor(Context mContext, ConnectionListener mConnectionListener) {
        context = mContext;
        this.listener = mConnectionListener;
    }

    public interface ConnectionListener {
        /**
         * 连接状态改变
         */
        public void onConnectionChanged();

        /**
         * 无连接
         */
        public void onNoConnection();

        /**
         * Wifi连接
         */
        public void onWifiConnected();

        /**
         * 移动网络连接
         */
        public void onMobileConnected();
    }


    public void startMonitoring() {
        // Each call builds and registers a new receiver and overwrites the field, so
        // stopMonitoring can only unregister the most recent one.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A connect event first reports the network kind, choosing onWifiConnected or
                // onMobileConnected by the isWifi extra (false if absent), and then calls
                // onConnectionChanged. A loss calls only onNoConnection. A null listener drops
                // every event.
                if (intent.getAction().equals("ACTION_CONNECTIONED")) {
                    boolean isWifi = intent.getBooleanExtra("isWifi", false);
                    if (listener != null) {
                        if (isWifi) {
                            listener.onWifiConnected();
                        } else {
                            listener.onMobileConnected();
                        }
                        listener.onConnectionChanged();
                    }
                } else if (intent.getAction().equals("ACTION_NO_CONNECTION")) {
                    if (listener != null) {
                        listener.onNoConnection();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CONNECTIONED");
        intentFilter.addAction("ACTION_NO_CONNECTION");
        LocalBroadcastUtils.registerReceiver(context, receiver, intentFilter);
    }

    public void stopMonitoring() {
        LocalBroadcastUtils.unregisterReceiver(context, receiver);
    }
}
