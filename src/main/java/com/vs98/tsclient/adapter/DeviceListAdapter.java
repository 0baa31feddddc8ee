/*
 * Shows one ItemInfo per row with its name, its key and a device-type label. A tap on a row's
 * add_dev layout is reported through DeviceClickListener with the device name. setDevices only
 * stores the list, so the caller must notify the adapter for the rows to redraw. Views are looked
 * up once in the DeviceViewHolder constructor and reused on every bind.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.base.ItemInfo;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private List<ItemInfo> devices;
    private Context context;
    private DeviceClickListener listener;

    public interface DeviceClickListener {
        void onDeviceClick(View v, String name);

    }

    public void setDevices(List<ItemInfo> devices) {
        this.devices = devices;
    }

    public void setListener(DeviceClickListener listener) {
        this.listener = listener;
    }


    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DeviceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setDevices is called.
        return devices == null ? 0 : devices.size();
    }

    public DeviceViewHolder createHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dev_text, parent, false);
        return new DeviceViewHolder(view);
    }

    public void bindViewHolder(final DeviceViewHolder holder, final int position) {
        if(holder==null)
            return;
        final ItemInfo item = devices.get(position);
        // The click listener is replaced on every bind and captures this row's item, so a recycled
        // holder reports the device it currently shows.
        holder.addDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onDeviceClick(v, item.getName());
            }
        });
        holder.devName.setText(item.getName());
        // The view held in devIp shows the item's key.
        holder.devIp.setText(item.getKey());

        holder.devModel.setText( getDeviceTypeName(item.getType()));
    }


    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        LinearLayout addDeviceLayout;
        TextView devName;
        TextView devIp;
        TextView devVersion;
        TextView devModel;
        TextView devType;

        public DeviceViewHolder(View view) {
            super(view);
            addDeviceLayout = (LinearLayout) view.findViewById(R.id.add_dev);
            devName = (TextView) view.findViewById(R.id.tv_dev);
            devIp = (TextView) view.findViewById(R.id.tv_dev_ip);
            devVersion = (TextView) view.findViewById(R.id.tv_dev_version);
            devModel = (TextView) view.findViewById(R.id.tv_dev_model);
            devType = (TextView) view.findViewById(R.id.tv_devType);
        }


    }


    /**
     * Maps the numeric type to a string resource. Types 0 and 1 share devType_xiaofei, 2 and 3
     * each have their own, and any other value, negatives included, falls to devTyep_default.
     */
    private String getDeviceTypeName(int dev_type) {
        switch (dev_type) {
            case 0:
            case 1:
                return context.getString(R.string.devType_xiaofei);
            case 2:
                return context.getString(R.string.devType_quanjing);
            case 3:
                return context.getString(R.string.devType_nvr);
            default:
                return context.getString(R.string.devTyep_default);
        }

    }
}
