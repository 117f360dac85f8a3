/*
 * Loads image URLs into ImageViews through Glide, either cropped to a circle with a user
 * placeholder or unchanged with a default picture, via one lazily created shared instance. The
 * overloads differ only in what they hand to Glide.with, which sets the lifecycle each request
 * follows.
 */
package com.github.lorsavan.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevex.commons.R;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ImageLoaderUtil {

    // 单例模式
    private static ImageLoaderUtil instance;

    public static ImageLoaderUtil getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (ImageLoaderUtil.class) {
                if (instance == null) {
                    instance = new ImageLoaderUtil();
                }
            }
        }
        return instance;
    }


    /**
     * activity 图片加载(圆角)
     */
    public void setRadiusIamageLoader(Activity activity, ImageView view, String url) {
        // Passes the application context, so the load follows the app's lifetime rather than the
        // activity's, while the bitmap pool for the circle crop comes from the activity.
        Glide.with(activity.getApplicationContext())
                .load(url).bitmapTransform(new CropCircleTransformation(Glide.get(activity).getBitmapPool()))
                .error(R.drawable.user_img)
                .placeholder(R.drawable.user_img)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

    /**
     * context图片加载(圆角)
     */
    public void setRadiusIamageLoader(Context context, ImageView view, String url) {
        // One drawable serves as both placeholder and error image; DiskCacheStrategy.ALL caches
        // both the source and the transformed result.
        Glide.with(context)
                .load(url).bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .error(R.drawable.user_img)
                .placeholder(R.drawable.user_img)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

    /**
     * activity 图片加载
     */
    public void setIamageLoader(Activity activity, ImageView view, String url) {
        Glide.with(activity.getApplicationContext())
                .load(url)
                .error(R.drawable.defaultpic)
                .placeholder(R.drawable.defaultpic)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

    /**
     * context图片加载
     */
    public void setIamageLoader(Context context, ImageView view, String url) {
        Glide.with(context)
                .load(url)
                .error(R.drawable.defaultpic)
                .placeholder(R.drawable.defaultpic)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

    /**
     * Fragment 图片加载
     */
    public void setIamageLoader(Fragment fragment, ImageView view, String url) {
        // Using the fragment ties the request to the fragment's lifecycle, so Glide can pause or
        // clear it along with that fragment.
        Glide.with(fragment)
                .load(url)
                .error(R.drawable.defaultpic)
                .placeholder(R.drawable.defaultpic)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view);
    }

}
