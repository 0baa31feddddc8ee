/*
 * Binds a grid of VideoImageBean thumbnails, loading each cell's image from its local file path
 * and showing a check box only in edit mode. A check box click writes the new state into the bean
 * before calling onVideoCheckChanged. A tap reports the whole list and the cell's position. A long
 * press reports the bean's video_path rather than its thumbnail path. Edit mode is static, so
 * every instance reads the value left by the most recent setEditMode call.
 */
package com.vs98.tsclient.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vs98.tsclient.R;
import com.vs98.tsclient.bean.VideoImageBean;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.other.ImageOptions;

import java.util.List;

// 视频缩略图网格列表，编辑模式下显示勾选框
public class VideoImageAdapter extends RecyclerView.Adapter {

    List<VideoImageBean> videos;
    /**
     * Because this field is static, one grid's setEditMode changes how every grid binds its check
     * boxes.
     */
    public static boolean editMode; // 是否编辑模式
    VideoImageClickListener listener;

    public interface VideoImageClickListener {
        // 点击视频
        void onVideoClick(View v, List<VideoImageBean> videos, int position);

        // check改变
        void onVideoCheckChanged(int position, VideoImageBean videoImageBean);

        // 长按
        void onVideoLongClick(View v, String videoPath);
    }

    public void setEditMode(boolean editMode) {
        VideoImageAdapter.editMode = editMode;
    }

    public void setVideos(List<VideoImageBean> videos) {
        this.videos = videos;
    }

    public void setListener(VideoImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VideoImageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    public VideoImageViewHolder createHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the layout params set on the XML root are not
        // applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_inner_item, null);
        VideoImageViewHolder viewHolder = new VideoImageViewHolder(view);
        viewHolder.image = (ImageView) view.findViewById(R.id.demo_inner_img);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_choose);
        return viewHolder;
    }

    public void bindViewHolder(final VideoImageViewHolder holder, final int position) {
        if (holder == null || videos == null)
            return;
        final VideoImageBean bean = videos.get(position);
        ImageLoader.getInstance().displayImage("file://" + bean.str_imagePath, holder.image, MyApplication.lowQualityImageOptions, ImageOptions.getDisplayOptions());
        if (!editMode) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The saved state is restored with setChecked, and only clicks are listened to, so this
        // line does not trigger onVideoCheckChanged.
        holder.checkBox.setChecked(videos.get(position).isSelect);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the click arrives the box has already toggled, so isChecked is the new
                // state.
                bean.isSelect = holder.checkBox.isChecked();
                if (listener != null)
                    listener.onVideoCheckChanged(position, bean);
            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onVideoClick(v, videos, position);
            }
        });
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // A long press hands out video_path, while the thumbnail and the selection key
                    // use str_imagePath.
                    listener.onVideoLongClick(v, bean.video_path);
                }
                // Returning true consumes the long press, so no tap follows when the finger lifts.
                return true;
            }
        });
    }

    public class VideoImageViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView image;

        public VideoImageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
