/*
 * Feeds an animated expandable list in which each group is an ExpandDataBean and its children are
 * the entries of that bean's camList. Group rows show the bean's name, and when the bean is not
 * online they add a status word drawn in a fixed colour at 80% size. Child rows show a one-based
 * channel label. Both row kinds inflate their layout once and keep their views in an ExpandHolder
 * tag for reuse, and both hide their check boxes. setGroups must run before the list asks for
 * counts, because the count and lookup methods read groups without a null check.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.ExpandDataBean;

import java.util.List;

public class CameraExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * One view cache serves both row kinds. Group rows fill nameText and groupCheckBox, and child
     * rows fill nameText and childCheckBox, so the other check box field stays null in each.
     */
    private class ExpandHolder {

        TextView nameText;
        CheckBox groupCheckBox;
        CheckBox childCheckBox;
    }

    private List<ExpandDataBean> groups;
    private Context context;

    public CameraExpandableAdapter(Context context) {
        this.context = context;
    }

    /**
     * The raw List is stored in the typed groups field, so every element must be an
     * ExpandDataBean, or reading it in the getters throws ClassCastException.
     */
    public void setGroups(List groups) {
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).camList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is just its index within its group.
        return childPosition;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ExpandHolder holder;
        if (convertView == null) {
            holder = new ExpandHolder();
            convertView = View.inflate(context, R.layout.item_expand_child, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_child_name);
            holder.childCheckBox = (CheckBox) convertView.findViewById(R.id.childChecked);
            convertView.setTag(holder);
        } else
            holder = (ExpandHolder) convertView.getTag();

        // channelNo is zero-based while the label is one-based: channelNo 0 shows the channelNo
        // string followed by 1.
        int chn = groups.get(groupPosition).camList.get(childPosition).channelNo;
        String txt = context.getResources().getString(R.string.channelNo) + (chn + 1);
        holder.nameText.setText(txt);
        holder.childCheckBox.setVisibility(View.GONE); // 去掉所有child item的checkbox
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return groups.get(groupPosition).camList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandHolder holder;
        if (convertView == null) {
            holder = new ExpandHolder();
            convertView = View.inflate(context, R.layout.item_expand_group, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.groupCheckBox = (CheckBox) convertView.findViewById(R.id.group_checked);
            convertView.setTag(holder);
        } else
            holder = (ExpandHolder) convertView.getTag();

        ExpandDataBean gp = groups.get(groupPosition);
        String status = null;
        // Only offline groups get a status suffix. Error code -4 selects login_err, and any other
        // code selects offline.
        if (!groups.get(groupPosition).online) {
            if (groups.get(groupPosition).errCode == -4)
                status = context.getResources().getString(R.string.login_err) ;
            else
                status = context.getResources().getString(R.string.offline);

            // Two spaces separate name and status, so both spans start at name.length() + 2 and
            // run to the end. For the name "Cam1" (4 chars) and a 7-char status, the text is 13
            // chars and the spans cover 6..13, which leaves the name unstyled.
            SpannableString ss = new SpannableString(gp.name + "  " + status);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#FF777777"));
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
            ss.setSpan(foregroundSpan, gp.name.length() + 2, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ss.setSpan(sizeSpan, gp.name.length() + 2, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.nameText.setText(ss);
        } else
            holder.nameText.setText(gp.name);
        holder.groupCheckBox.setVisibility(View.GONE); // 给group项去掉checkbox
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
