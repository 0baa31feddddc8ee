/*
 * An ExpandableListView that adds only constructors. Its nested adapter base seals getChildView
 * and getChildrenCount and forwards them to getRealChildView and getRealChildrenCount, which
 * subclasses must implement.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 可折叠列表, 配合其适配器{@link AnimatedExpandableListAdapter}使用: 子项的视图与数量由适配器的getRealChildView/getRealChildrenCount给出.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 适配器基类: 子类以getRealChildView给出子项视图, 以getRealChildrenCount给出子项数量.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Final, so subclasses cannot bypass the forwarding; any change to how child rows are
         * built belongs in getRealChildView.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        /**
         * The same holds for the count: the list asks getChildrenCount, which always answers with
         * getRealChildrenCount.
         */
        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
