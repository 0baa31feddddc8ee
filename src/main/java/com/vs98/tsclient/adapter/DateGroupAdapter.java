/*
 * Lists one row per day number in dates. Each row shows the formatted date and a three-column
 * ImageGridAdapter grid, filled at bind time from the Pcture records for that day. Records whose
 * file no longer exists are deleted from the table instead of being shown. Check events from the
 * inner grids pass through an anonymous ImageClickListener, which forwards them to the
 * DateGroupListener and keeps selectedPaths in step, so rebinding a row restores its ticks. Edit
 * mode and the listener are read only at bind time, so a change to either shows only after a
 * rebind.
 */
package com.vs98.tsclient.adapter;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.ImageBean;
import com.vs98.tsclient.bean.Pcture;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.AppHelper;
import com.vs98.tsclient.e.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片按日期分组
 */
public class DateGroupAdapter extends RecyclerView.Adapter {

    /**
     * One list is shared by every row's grid: a tick adds the path and an untick removes it. Each
     * bind marks an ImageBean selected when its path is in here.
     */
    public List<String> selectedPaths = new ArrayList<>(); // 已勾选的图片路径
    List<Integer> dates;
    public boolean editMode;// 是否编辑模式
    /**
     * This field is replaced on each bind, so it refers to the grid of the row bound most
     * recently, not to any particular day.
     */
    public ImageGridAdapter imageAdapter;
    DateGroupListener listener;

    public interface DateGroupListener {
        // 点击照片
        void onImageClick(View v, List<ImageBean> images, int position);

        // check改变
        void onImageChecked(ImageBean imageBean);

        // 长按
        void onImageLongClick(View v, String path);
    }

    public DateGroupAdapter(Context ctx) {
        this.context = ctx;
    }

    public void setDates(List<Integer> dates) {
        this.dates = dates;
    }

    public void setListener(DateGroupListener listener) {
        this.listener = listener;
    }

    /**
     * This only stores the flag. Rows already on screen keep their old check box visibility until
     * they are rebound.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DateGroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }

    Context context;

    public DateGroupViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.demo_out_item, parent, false);
        DateGroupViewHolder viewHolder = new DateGroupViewHolder(view);
        viewHolder.timeText = (TextView) view.findViewById(R.id.demo_out_time_text);
        viewHolder.recyclerView = (RecyclerView) view.findViewById(R.id.demo_out_recyclerview);
        // The layout manager and decoration are attached once per holder, not in bind, so a
        // recycled holder does not collect extra decorations.
        viewHolder.recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        viewHolder.recyclerView.addItemDecoration(new GridItemDecoration(context));
        return viewHolder;
    }

    public void bindViewHolder(final DateGroupViewHolder holder, int position) {
        if (holder == null || dates == null)
            return;
        int time = dates.get(position);
        // dates holds whole days since the epoch, and the long literals keep the multiply in 64
        // bits. In int math, 86,400,000 times any day above 24 would overflow. Day 2, for example,
        // becomes 172,800,000 ms.
        String timeStr = DateFormatter.formatDate(24L * 3600L * 1000L * time, "yyyy-MM-dd");

        holder.timeText.setText(timeStr);

        imageAdapter = new ImageGridAdapter();

        // --从表pcture中读取图片路径
        List<Pcture> dbAll = new ArrayList<>();
        DbUtils utils = DatabaseHelper.getDatabase(context);
        try {
            // The query selects the records whose date column equals this row's day number, sorted
            // on id.
            dbAll = utils.findAll(Selector.from(Pcture.class).where("date", "=", time).orderBy("id", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        List<ImageBean> imageBeanList = new ArrayList<>();
        for (Pcture pcture : dbAll) {
            // --文件不存在则删除数据库记录
            if (!AppHelper.fileExists(pcture.FilePath)) {
                try {
                    utils.delete(pcture);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // Skipping here keeps a missing file out of the grid even when deleting its record
                // fails.
                continue;
            }
            // This restores the tick for paths chosen earlier, so a row scrolled out and back
            // keeps its selection.
            if (selectedPaths != null && selectedPaths.size() > 0 && selectedPaths.contains(pcture.FilePath))
                imageBeanList.add(new ImageBean(pcture.FilePath, true, pcture.type));
            else
                imageBeanList.add(new ImageBean(pcture.FilePath, false, pcture.type));
        }

        imageAdapter.setImages(imageBeanList);
        holder.recyclerView.setAdapter(imageAdapter);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // ImageGridAdapter keeps edit mode in a static field, so this call sets it for every grid,
        // not only this row's.
        imageAdapter.setEditMode(editMode);
        imageAdapter.setClickListener(new ImageGridAdapter.ImageClickListener() {
            @Override
            public void onImageLongClick(View v, String path) {
                if (listener != null)
                    listener.onImageLongClick(v, path);
            }

            @Override
            public void onImageClick(View v, List<ImageBean> images, int position) {
                if (listener != null)
                    listener.onImageClick(v, images, position);
            }

            @Override
            public void onCheckChanged(int position, ImageBean imageBean) {
                // --图片checkbox改变事件
                if (listener != null)
                    listener.onImageChecked(imageBean);

                // --记录已勾选的图片路径
                if (imageBean.isSelect)
                    selectedPaths.add(imageBean.str_imagePath);
                else if (selectedPaths.contains(imageBean.str_imagePath))
                    selectedPaths.remove(imageBean.str_imagePath);
            }
        });
    }

    public class DateGroupViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        RecyclerView recyclerView;

        public DateGroupViewHolder(View itemView) {
            super(itemView);
        }
    }
}
