/*
 * Binds a grid of ImageBean thumbnails loaded from local file paths, with a check box per cell
 * shown only in edit mode. The check box, a tap and a long press on the thumbnail each report
 * through ImageClickListener. A check box click first writes its state into the bean, so the
 * listener receives a bean that already holds the new tick. Edit mode lives in a static field, so
 * every instance shares it and the last setEditMode call decides visibility at the next bind.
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
import com.vs98.tsclient.bean.ImageBean;
import com.vs98.tsclient.customview.MyApplication;
import com.vs98.tsclient.other.ImageOptions;

import java.util.List;

// 照片网格列表，编辑模式下显示勾选框
public class ImageGridAdapter extends RecyclerView.Adapter {

    List<ImageBean> images;
    /**
     * Because this field is static, setting it through one grid changes the check box visibility
     * of every grid when it is next bound.
     */
    public static boolean editMode; // 是否编辑模式
    ImageClickListener clickListener;

    public interface ImageClickListener {
        // 点击照片
        void onImageClick(View v, List<ImageBean> images, int position);

        // check改变
        void onCheckChanged(int position, ImageBean imageBean);

        // 长按
        void onImageLongClick(View v, String path);
    }

    public void setEditMode(boolean editMode) {
        ImageGridAdapter.editMode = editMode;
    }

    public void setImages(List<ImageBean> images) {
        this.images = images;
    }

    public void setClickListener(ImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the layout params written on the root in XML
        // are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.demo_inner_item, null);
        ImageViewHolder viewHolder = new ImageViewHolder(view);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.demo_inner_img);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_choose);
        viewHolder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
        return viewHolder;
    }

    public void bindViewHolder(final ImageViewHolder holder, final int position) {
        if (holder == null || images == null)
            return;
        final ImageBean bean = images.get(position);

        ImageLoader.getInstance().displayImage("file://" + images.get(position).str_imagePath, holder.imageView, MyApplication.lowQualityImageOptions, ImageOptions.getDisplayOptions());
        if (!editMode) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The video overlay is hidden for every photo cell.
        holder.videoIcon.setVisibility(View.GONE);

        // The saved state is restored through setChecked, and check changes are caught by a click
        // listener, not a change listener. So this line never fires onCheckChanged.
        holder.checkBox.setChecked(images.get(position).isSelect);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time the click arrives the box has already toggled, so isChecked gives
                // the new state.
                bean.isSelect = holder.checkBox.isChecked();
                if (clickListener != null)
                    clickListener.onCheckChanged(position, bean);
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null)
                    clickListener.onImageClick(v, images, position);
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onImageLongClick(v, bean.str_imagePath);
                }
                // Returning true consumes the long press, so Android fires no image click when the
                // finger lifts.
                return true;
            }
        });
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        ImageView videoIcon;

        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
