/*
 * Generic RecyclerView adapter that inflates one row layout for every item. It tags each row with
 * its position and sends row clicks, with the item at that position, to an OnItemClickListener.
 * Subclasses implement only bindItem. Rows are always ItemViewHolder instances, which cache child
 * views by id. The list from setItems is held by reference, and a null list shows no rows.
 */
package com.vs98.tsclient.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public abstract class RecyclerBaseAdapter<D, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener {
    private int layoutId;
    private List<D> items;
    private OnItemClickListener listener;

    public RecyclerBaseAdapter(int layoutId) {
        if (layoutId == 0) {
            // A zero layout id is rejected at construction, so onCreateViewHolder always has a
            // layout to inflate.
            throw new NullPointerException("请设置布局ID");
        }
        this.layoutId = layoutId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<D> items) {
        this.items = items;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the parent supply layout params while RecyclerView attaches the view
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // The unchecked cast only works if VH is ItemViewHolder or one of its supertypes.
        return (VH) new ItemViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (holder != null) {
            // onClick reads this tag back; it holds the position at bind time, e.g. 3 for the
            // fourth row.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            // The items list must not be null here; getItemCount returns 0 for null, so no bind
            // happens then.
            bindItem(holder, items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected abstract void bindItem(VH holder, D d);

    public interface OnItemClickListener<D> {
        void onItemClick(D d, View view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag selects the clicked item, e.g. a row tagged 3 passes items.get(3). The
            // listener field is raw, so its type parameter is not checked.
            listener.onItemClick(items.get((Integer) v.getTag()), v);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private SparseArray<View> views = new SparseArray<>();

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public <T extends View> T findView(int viewId) {
            View view = views.get(viewId);
            // The first lookup for an id uses findViewById, and later lookups read the
            // SparseArray. A missing view is cached as null, so it is searched for again on every
            // call.
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }

        public TextView setText(int viewId, CharSequence text) {
            TextView textView = findView(viewId);
            textView.setText(text);
            return textView;
        }
    }
}
