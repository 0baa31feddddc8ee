/*
 * Background service that watches system connectivity changes and reports them inside the app as
 * ACTION_CONNECTIONED or ACTION_NO_CONNECTION local broadcasts carrying an isWifi extra. onCreate
 * registers the receiver and onDestroy unregisters it. The receiver keeps its own connected flag
 * and last extra info, so repeated system broadcasts for the same state are not passed on. The
 * service cannot be bound, since onBind returns null, so it only runs when started.
 */
package com.vs98.tsclient.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.vs98.tsclient.R;

public class MyNetworkStateService extends Service {

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Null until the first available network is seen, so the first connect is never reported
        // as a change.
        private String lastExtraInfo;
        // Starts true, so the first broadcast while online sends nothing and the first one while
        // offline sends ACTION_NO_CONNECTION.
        private boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // The active network is read fresh on every broadcast instead of from the intent
                // extras.
                connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null){
                    Log.i("MyNetworkStateService", "onReceive: " + networkInfo.toString());
                }else {
                    Log.i("MyNetworkStateService", "onReceive: " + "null");
                }


                if (networkInfo != null && networkInfo.isAvailable()) {
                    // Connected is sent after a drop, or when the extra info differs from the
                    // previous broadcast, as on a change of network while still connected.
                    if (!connected) {
                        connected = true;
                        notifyConnectionState("ACTION_CONNECTIONED", networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                    } else if (lastExtraInfo != null && !lastExtraInfo.equals(networkInfo.getExtraInfo())) {
                        notifyConnectionState("ACTION_CONNECTIONED", networkInfo.getType() == ConnectivityManager.TYPE_WIFI);

                    }

                    lastExtraInfo = networkInfo.getExtraInfo();
                } else {
                    // Only the step from online to offline is sent, and further offline broadcasts
                    // are ignored. For example, online, offline, offline, online sends one
                    // NO_CONNECTION and then one CONNECTIONED.
                    if (connected) {
                        connected = false;
                        notifyConnectionState("ACTION_NO_CONNECTION", false);
                    }
                }
            }


        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 on, the service is put in the foreground as soon as it is created, with a
        // notification that has a channel and a small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("network", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_MIN));
            startForeground(111, new Notification.Builder(this, "network")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

    }

    private void notifyConnectionState(String action, boolean isWifi) {
        // Any other action string is dropped without sending anything.
        if (TextUtils.equals("ACTION_CONNECTIONED", action) || TextUtils.equals("ACTION_NO_CONNECTION", action)) {
            Intent intent = new Intent(action);
            intent.putExtra("isWifi", isWifi);
            LocalBroadcastUtils.sendBroadcast(getApplication(), intent);
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver from onCreate; after this, no further local broadcasts are
        // sent.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }
}
