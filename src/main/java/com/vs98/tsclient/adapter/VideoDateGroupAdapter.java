/*
 * Lists one row per day number in dates. Each row shows the formatted date and a three-column
 * VideoImageAdapter grid of that day's VideoModel records, read from the database at bind time.
 * Each record becomes a VideoImageBean carrying its id, thumbnail path, type, video path and time.
 * Tap, long press and check events from the inner grid pass through an anonymous listener to
 * VideoDateGroupListener. Check events also update selectedPaths, which the next bind uses to
 * restore ticks.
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
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.bean.VideoModel;
import com.vs98.tsclient.database.DatabaseHelper;
import com.vs98.tsclient.e.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频按日期分组
 */
public class VideoDateGroupAdapter extends RecyclerView.Adapter {

    /**
     * This list collects paths from the check events of every row. A record whose FilePath is in
     * here is built already ticked.
     */
    public List<String> selectedPaths = new ArrayList<>(); // 已勾选的图片路径
    public boolean editMode;// 是否编辑模式
    /**
     * This field is replaced on each bind, so it points at the grid of the row bound most
     * recently.
     */
    public VideoImageAdapter videoAdapter;
    VideoDateGroupListener listener;
    List<Integer> dates;

    public interface VideoDateGroupListener {
        // 点击视频
        void onVideoClick(View v, List<VideoImageBean> videos, int position);

        // check改变
        void onVideoChecked(VideoImageBean image);

        // 长按
        void onVideoLongClick(View v, String path);
    }

    public VideoDateGroupAdapter(Context ctx) {
        this.context = ctx;
    }

    public void setDates(List<Integer> dates) {
        this.dates = dates;
    }

    public void setListener(VideoDateGroupListener listener) {
        this.listener = listener;
    }

    /**
     * This stores the flag only. It reaches the grids when rows are next bound.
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
        bindViewHolder((VideoDateGroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return dates == null ? 0 : dates.size();
    }

    Context context;

    public VideoDateGroupViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.demo_out_item, parent, false);
        VideoDateGroupViewHolder viewHolder = new VideoDateGroupViewHolder(view);
        viewHolder.timeText = (TextView) view.findViewById(R.id.demo_out_time_text);
        viewHolder.recyclerView = (RecyclerView) view.findViewById(R.id.demo_out_recyclerview);
        // The layout manager and decoration are attached once per holder, so rebinding a recycled
        // holder does not add another decoration.
        viewHolder.recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        viewHolder.recyclerView.addItemDecoration(new GridItemDecoration(context));
        return viewHolder;
    }

    public void bindViewHolder(final VideoDateGroupViewHolder holder, int position) {
        if (holder == null || dates == null)
            return;
        int time = dates.get(position);
        // Day numbers become milliseconds in 64-bit math. With ints, day 25 would already
        // overflow, since 86,400,000 × 25 exceeds 2^31 − 1. Day 2 gives 172,800,000 ms.
        String timeStr = DateFormatter.formatDate(24L * 3600L * 1000L * time, "yyyy-MM-dd");

        holder.timeText.setText(timeStr);
        videoAdapter = new VideoImageAdapter();

        // --从数据库读取当天的视频
        List<VideoModel> dbAll = new ArrayList<>();
        DbUtils utils = DatabaseHelper.getDatabase(context);
        try {
            // The query selects this day's records, sorted on id.
            dbAll = utils.findAll(Selector.from(VideoModel.class).where("date", "=", time).orderBy("id", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        List<VideoImageBean> beans = new ArrayList<>();
        for (VideoModel video : dbAll) {
            // The size check lets an empty selection skip the contains scan.
            if (selectedPaths != null && selectedPaths.size() > 0 && selectedPaths.contains(video.FilePath))
                beans.add(new VideoImageBean(video.id, video.FilePath, true, video.type, video.VideoPath, video.time.longValue()));
            else
                beans.add(new VideoImageBean(video.id, video.FilePath, false, video.type, video.VideoPath, video.time.longValue()));
        }

        videoAdapter.setVideos(beans);
        holder.recyclerView.setAdapter(videoAdapter);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // VideoImageAdapter keeps edit mode in a static field, so this sets it for every row's
        // grid at once.
        videoAdapter.setEditMode(editMode);
        // A new listener is created for each bind, but it captures nothing specific to the row.
        // Every row therefore feeds the same selectedPaths and the same outer listener.
        videoAdapter.setListener(new VideoImageAdapter.VideoImageClickListener() {
            @Override
            public void onVideoLongClick(View v, String videoPath) {
                if (listener != null)
                    listener.onVideoLongClick(v, videoPath);
            }

            @Override
            public void onVideoClick(View v, List<VideoImageBean> videos, int position) {
                if (listener != null)
                    listener.onVideoClick(v, videos, position);
            }

            @Override
            public void onVideoCheckChanged(int position, VideoImageBean image) {
                // --图片checkbox改变事件
                if (listener != null)
                    listener.onVideoChecked(image);

                // --记录已勾选的图片路径
                if (image.isSelect)
                    selectedPaths.add(image.str_imagePath);
                else if (selectedPaths.contains(image.str_imagePath))
                    selectedPaths.remove(image.str_imagePath);
            }
        });
    }

    public class VideoDateGroupViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        RecyclerView recyclerView;

        public VideoDateGroupViewHolder(View itemView) {
            super(itemView);
        }
    }
}
