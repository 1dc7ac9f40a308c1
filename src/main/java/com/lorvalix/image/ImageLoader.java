/*
 * Declares the image-loading entry points. Each overload takes an Activity, Fragment or Context, a
 * source (URL string, resource id or file), and either a target view or a listener. Each returns
 * an ImageLifecycleListener for that request. Callers reach the shared implementation through the
 * instance constant.
 */
package com.lorvalix.image;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.lorvalix.image.glide.ImageLoaderImpl;

import java.io.File;

public interface ImageLoader {

    /**
     * Implicitly public static final. It is set by calling the implementation's getInstance when
     * the interface is first initialized, so every caller shares one loader.
     */
    ImageLoader instance = ImageLoaderImpl.getInstance();

    ImageLifecycleListener displayImage(Activity activity, String url, ImageView view);

    ImageLifecycleListener displayImage(Fragment fragment, String url, ImageView view);

    ImageLifecycleListener displayImage(Context context, String url, ImageView view);

    /**
     * The Context, Activity and Fragment overloads are picked by the argument's static type at
     * compile time, so an Activity held in a Context variable uses the Context variant.
     */
    ImageLifecycleListener displayImage(Context context, String url, ImageView view, int loadingImageId, int errorImageId);

    ImageLifecycleListener displayImage(Activity activity, String url, ImageView view, int loadingImageId, int errorImageId);

    ImageLifecycleListener displayImage(Fragment fragment, String url, ImageView view, int loadingImageId, int errorImageId);

    ImageLifecycleListener loadImage(Context context, String url, ImageListener listener);

    ImageLifecycleListener loadImage(Activity activity, String url, ImageListener listener);

    ImageLifecycleListener loadImage(Fragment fragment, String url, ImageListener listener);

    ImageLifecycleListener displayImage(Context context, Integer resourceId, ImageView view);

    ImageLifecycleListener displayImage(Activity activity, Integer resourceId, ImageView view);

    ImageLifecycleListener displayImage(Fragment fragment, Integer resourceId, ImageView view);

    ImageLifecycleListener displayImage(Context context, File imageFile, ImageView view);

    ImageLifecycleListener displayImage(Activity activity, File imageFile, ImageView view);

    ImageLifecycleListener displayImage(Fragment fragment, File imageFile, ImageView view);
}
