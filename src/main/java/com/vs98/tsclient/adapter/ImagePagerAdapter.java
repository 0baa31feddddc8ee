/*
 * Pages through a list of ImageBean files full screen. Each page is a zoomable TouchImageView on
 * black that decodes its file at full size. Tapping a page dismisses the popup window passed in,
 * if that popup is showing. setActivity must be called before the first page is built, because
 * instantiateItem reads the activity's window manager and hands the activity to each view.
 */
package com.vs98.tsclient.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.vs98.tsclient.bean.ImageBean;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    List<ImageBean> images;
    ViewGroup container;
    PopupWindow popupWindow; // 点击图片时关闭的弹窗


    public ImagePagerAdapter(List<ImageBean> images, PopupWindow popupWindow) {
        this.images = images;
        this.popupWindow = popupWindow;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    Activity activity;

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        TouchImageView imageView = new TouchImageView(container.getContext());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setFromeActivity(activity);
        imageView.setPicType(images.get(position).type);
        imageView.setPicPath(images.get(position).str_imagePath);
        // --获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // --图片缩略取样比例默认为1
        Bitmap bm = BitmapFactory.decodeFile(images.get(position).str_imagePath);
        imageView.setImageBitmap(bm);

        // Square images start at half zoom, and the minimum zoom is set to match. A file that no
        // longer decodes leaves the page black.
        if (bm != null && bm.getWidth() == bm.getHeight()) {
            imageView.setZoom(0.5f);
            imageView.setMinZoom(0.5f);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking isShowing first means a tap after the popup has closed does nothing.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        container.addView(imageView);
        // The view itself is the page key, which is why destroyItem casts it back to a View and
        // isViewFromObject compares by identity.
        return imageView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
