/*
 * Builds the popup rows from a list of ExpandDataBean, each holding a camList of ChildData, and
 * keeps the tick state in those beans themselves, so the holder of the list sees every change.
 * Each row view caches its text and box in an ExpandHolder tag, and each bind attaches a new click
 * listener tied to that row's beans. A box click updates the beans first, then checkedChanged
 * redraws the list and reports the tally through the handler. setData does not notify, so the
 * caller refreshes the list after it.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.ChildData;
import com.vs98.tsclient.bean.ExpandDataBean;

import java.util.List;

/**
 * The main screen's device popup: groups are devices, children their channels. In check mode
 * (select mode off) every row has a box; ticking a device ticks all its channels, ticking a channel
 * ticks its device while any of its channels is ticked, and each change sends message 2 with the
 * number of ticked channels in arg1. In select mode there are no boxes and a tapped channel is
 * opened by the list's child click listener.
 */
public class DevExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Per-row view cache stored as the row's tag, used by group and child rows alike since both
     * have a name and a box.
     */
    private class ExpandHolder {
        TextView nameText;
        CheckBox checkBox;
    }

    private Context context;
    private boolean selectMode;
    private List<ExpandDataBean> mDatas;
    private Handler handler;

    public DevExpandAdapter(Context context, boolean isButtonChoose) {
        this.context = context;
        // The flag is inverted: isButtonChoose true gives check mode with boxes, false gives
        // select mode.
        this.selectMode = !isButtonChoose;
    }

    public void setData(List<ExpandDataBean> datas) {
        this.mDatas = datas;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Redraws at once so the boxes appear or vanish in the visible rows.
        notifyDataSetChanged();
    }

    /**
     * Number of ticked channels over all devices.
     */
    public static int countChecked(List<ExpandDataBean> datas) {
        int count = 0;
        if (datas == null) {
            return 0;
        }
        // Only channels are counted, not devices: two devices with 3 and 1 ticked channels give 4.
        for (ExpandDataBean group : datas) {
            for (ChildData child : group.camList) {
                if (child.checked) {
                    count++;
                }
            }
        }
        return count;
    }

    private void checkedChanged() {
        notifyDataSetChanged();
        // With no handler set, only the redraw happens.
        if (handler != null) {
            Message msg = handler.obtainMessage(2);
            msg.arg1 = countChecked(mDatas);
            handler.sendMessage(msg);
        }
    }

    @Override
    public int getGroupCount() {
        // Zero groups before setData; the other getters assume the data is set and the positions
        // are in range.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDatas.get(groupPosition).camList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDatas.get(groupPosition).camList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within the group, so the same id occurs in every group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandHolder holder;
        if (convertView == null) {
            holder = new ExpandHolder();
            convertView = View.inflate(context, R.layout.item_expand_group, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_checked);
            convertView.setTag(holder);
        } else {
            // A recycled view reuses its holder; its box keeps the listener of its last row until
            // that listener is replaced below.
            holder = (ExpandHolder) convertView.getTag();
        }
        final ExpandDataBean gp = mDatas.get(groupPosition);
        if (!gp.online) {
            // A wrong user or password (-4) is told apart from a device that is off line.
            String state = context.getResources().getString(gp.errCode == -4 ? R.string.login_err : R.string.offline);
            SpannableString ss = new SpannableString(gp.name + "  " + state);
            // The spans start after the name and the two spaces, so only the state text is grey
            // and at 0.8 size; with the name "Cam" (3 chars), they run from index 5 to the end.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF777777")), gp.name.length() + 2, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.8f), gp.name.length() + 2, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.nameText.setText(ss);
        } else {
            holder.nameText.setText(gp.name);
        }
        holder.checkBox.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // setChecked does not fire an OnClickListener, so binding a row never changes the beans.
        holder.checkBox.setChecked(gp.checked);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when onClick runs, so isChecked gives the new state.
                gp.checked = ((CheckBox) v).isChecked();
                for (ChildData child : gp.camList) {
                    child.checked = gp.checked;
                }
                checkedChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ExpandHolder holder;
        if (convertView == null) {
            holder = new ExpandHolder();
            convertView = View.inflate(context, R.layout.item_expand_child, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_child_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.childChecked);
            convertView.setTag(holder);
        } else {
            holder = (ExpandHolder) convertView.getTag();
        }
        final ExpandDataBean gp = mDatas.get(groupPosition);
        final ChildData child = gp.camList.get(childPosition);
        // Channel numbers are 0-based in the data and shown 1-based: channelNo 0 is shown as the
        // label followed by 1.
        holder.nameText.setText(context.getResources().getString(R.string.channelNo) + (child.channelNo + 1));
        holder.checkBox.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.checkBox.setChecked(child.checked);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                child.checked = ((CheckBox) v).isChecked();
                // The device is ticked when at least one of its channels is, so unticking its last
                // ticked channel also unticks the device.
                gp.checked = false;
                for (ChildData c : gp.camList) {
                    if (c.checked) {
                        gp.checked = true;
                    }
                }
                checkedChanged();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Must be true so that the list's child click listener, which opens a channel in select
        // mode, receives taps.
        return true;
    }
}
