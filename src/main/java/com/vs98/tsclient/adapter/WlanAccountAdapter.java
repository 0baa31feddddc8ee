/*
 * Fills each row of a RecyclerBaseAdapter list with a WlanAccountBean's SSID, shown in the
 * history_list_item_info view of the layout id given to the constructor.
 */
package com.vs98.tsclient.adapter;

import android.support.v7.widget.RecyclerView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.base.RecyclerBaseAdapter;
import com.vs98.tsclient.bean.WlanAccountBean;

public class WlanAccountAdapter extends RecyclerBaseAdapter {

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, Object data) {
        if (holder == null)
            return;
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.findView(R.id.history_list_item_info);

        // data must be a WlanAccountBean, or this cast throws ClassCastException.
        itemHolder.setText(R.id.history_list_item_info, ((WlanAccountBean) data).getSsid());
    }

    public WlanAccountAdapter(int layoutId) {
        super(layoutId);
    }
}
