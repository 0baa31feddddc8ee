/*
 * Binds each DevItem of the list given to setDevList to a row showing its name and id. Each holder
 * wires its three buttons to its own onClick, which picks the listener method by view id. The list
 * is held by reference and setDevList does not notify, so the caller refreshes the adapter after
 * setting it.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.DevItem;

import java.util.List;

/**
 * ManageDevActivity's rows: a stored device's name and id with share, edit and delete buttons,
 * each reported to the DevItemListener with the row's position.
 */
public class DevListAdapter extends RecyclerView.Adapter<DevListAdapter.DevHolder> {

    public interface DevItemListener {
        void onShareClick(int position);

        void onDeleteClick(int position);

        void onEditClick(int position);
    }

    private Context context;
    private List<DevItem> devList;
    private DevItemListener listener;

    public DevListAdapter(Context context) {
        this.context = context;
    }

    public void setDevList(List<DevItem> devList) {
        this.devList = devList;
    }

    public void setDevItemListener(DevItemListener listener) {
        this.listener = listener;
    }

    @Override
    public DevHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevHolder(LayoutInflater.from(context).inflate(R.layout.dev_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DevHolder holder, int position) {
        DevItem dev = devList.get(position);
        holder.name.setText(dev.getDevName());
        holder.id.setText(dev.getDevID());
    }

    @Override
    public int getItemCount() {
        // Zero rows until a list is set.
        return devList == null ? 0 : devList.size();
    }

    class DevHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, id;

        DevHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.dev_item_name);
            id = (TextView) view.findViewById(R.id.dev_item_id);
            // One listener serves all three buttons; onClick tells them apart by view id.
            view.findViewById(R.id.dev_item_share).setOnClickListener(this);
            view.findViewById(R.id.dev_item_edit).setOnClickListener(this);
            view.findViewById(R.id.dev_item_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than stored at bind time, so it stays
            // right after rows move; NO_POSITION during a pending update makes the click do
            // nothing.
            int position = getAdapterPosition();
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.dev_item_share) {
                listener.onShareClick(position);
            } else if (v.getId() == R.id.dev_item_edit) {
                listener.onEditClick(position);
            } else {
                listener.onDeleteClick(position);
            }
        }
    }
}
