/*
 * Shows Wi-Fi scan results as rows, writing each ScanResult's SSID into the wifi_ssid view of the
 * row layout given to the constructor.
 */
package com.vs98.tsclient.adapter;

import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.base.RecyclerBaseAdapter;

public class WifiSsidAdapter extends RecyclerBaseAdapter {
    public WifiSsidAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, Object o) {
        if (holder != null) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.findView(R.id.wifi_ssid);
            // The item is cast to ScanResult, so the list passed to setItems must hold ScanResult
            // objects, or binding throws ClassCastException.
            itemViewHolder.setText(R.id.wifi_ssid, ((ScanResult)o).SSID);
        }
    }
}
