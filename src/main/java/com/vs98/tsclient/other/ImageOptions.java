package com.vs98.tsclient.other;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The loading listener the picture and video grids hand to ImageLoader: a picture fades in the
 * first time it is shown; later binds of the same file show it at once.
 */
public class ImageOptions {

    private static final Set<String> shownImages = Collections.synchronizedSet(new HashSet<String>());

    private static final ImageLoadingListener displayListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && view instanceof ImageView && shownImages.add(imageUri)) {
                FadeInBitmapDisplayer.animate(view, 500);
            }
        }
    };

    public static ImageLoadingListener getDisplayOptions() {
        return displayListener;
    }
}
