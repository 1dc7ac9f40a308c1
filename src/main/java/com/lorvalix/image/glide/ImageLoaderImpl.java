/*
 * Implements the loader on top of Glide. Every call starts a Glide request bound to the given
 * Activity, Fragment or Context and loads the URL, resource id or file. The result goes into an
 * ImageView or, for loadImage, into a discarding target whose request listener reports to an
 * ImageListener. URL loads go through build, which turns on full disk caching for http addresses,
 * while resource and file loads use Glide's defaults. Whatever into returns is wrapped, so callers
 * get an ImageLifecycleListener instead of a Glide type.
 */
package com.lorvalix.image.glide;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.lorvalix.image.ImageLifecycleListener;
import com.lorvalix.image.ImageListener;
import com.lorvalix.image.ImageLoader;
import com.lorvalix.image.exception.ImageException;

import java.io.File;

public class ImageLoaderImpl implements ImageLoader {

    /**
     * Created lazily by getInstance, with lock guarding its creation.
     */
    private static ImageLoaderImpl instance;

    private static final Object lock = new Object();

    protected ImageLoaderImpl() {
    }

    public static ImageLoader getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops a thread that waited for the lock from building another instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ImageLoaderImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public ImageLifecycleListener displayImage(Activity activity, String url, ImageView view) {
        // into returns the Glide target for the view, which is also a Glide LifecycleListener, so
        // it can be wrapped directly.
        return wrapLifecycleListener(build(activity, url).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Fragment fragment, String url, ImageView view) {
        return wrapLifecycleListener(build(fragment, url).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Context context, String url, ImageView view) {
        return wrapLifecycleListener(build(context, url).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Context context, String url, ImageView imageView,
                                               int loadingImageId, int errorImageId) {
        // errorImageId is shown if the load fails and loadingImageId while it runs; both are
        // drawable resource ids and are set on the builder before into starts the request.
        return wrapLifecycleListener(build(context, url)
                .error(errorImageId)
                .placeholder(loadingImageId)
                .into(imageView));
    }

    @Override
    public ImageLifecycleListener displayImage(Activity activity, String url, ImageView imageView,
                                               int loadingImageId, int errorImageId) {
        return wrapLifecycleListener(build(activity, url)
                .error(errorImageId)
                .placeholder(loadingImageId)
                .into(imageView));
    }

    @Override
    public ImageLifecycleListener displayImage(Fragment fragment, String url, ImageView imageView,
                                               int loadingImageId, int errorImageId) {
        return wrapLifecycleListener(build(fragment, url)
                .error(errorImageId)
                .placeholder(loadingImageId)
                .into(imageView));
    }

    @Override
    public ImageLifecycleListener loadImage(Context context, String url, final ImageListener listener) {
        // There is no ImageView here, so the result reaches the caller only through the listener.
        return addImageListener(build(context, url), listener);
    }

    @Override
    public ImageLifecycleListener loadImage(Activity activity, String url, final ImageListener listener) {
        return addImageListener(build(activity, url), listener);
    }

    @Override
    public ImageLifecycleListener loadImage(Fragment fragment, String url, final ImageListener listener) {
        return addImageListener(build(fragment, url), listener);
    }

    @Override
    public ImageLifecycleListener displayImage(Context context, Integer resourceId, ImageView view) {
        // Bypasses build, so no disk cache strategy is set and Glide's default applies; the same
        // holds for the File overloads below.
        return wrapLifecycleListener(Glide.with(context).load(resourceId).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Activity activity, Integer resourceId, ImageView view) {
        return wrapLifecycleListener(Glide.with(activity).load(resourceId).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Fragment fragment, Integer resourceId, ImageView view) {
        return wrapLifecycleListener(Glide.with(fragment).load(resourceId).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Context context, File imageFile, ImageView view) {
        return wrapLifecycleListener(Glide.with(context).load(imageFile).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Activity activity, File imageFile, ImageView view) {
        return wrapLifecycleListener(Glide.with(activity).load(imageFile).into(view));
    }

    @Override
    public ImageLifecycleListener displayImage(Fragment fragment, File imageFile, ImageView view) {
        return wrapLifecycleListener(Glide.with(fragment).load(imageFile).into(view));
    }

    private DrawableRequestBuilder<String> build(Context context, String url) {
        // Glide.with ties the request to the given component's lifecycle, and the builder then
        // gets the URL-based cache rule.
        return diskCacheStrategy(Glide.with(context).load(url), url);
    }

    private DrawableRequestBuilder<String> build(Activity activity, String url) {
        return diskCacheStrategy(Glide.with(activity).load(url), url);
    }

    private DrawableRequestBuilder<String> build(Fragment fragment, String url) {
        return diskCacheStrategy(Glide.with(fragment).load(url), url);
    }

    private DrawableRequestBuilder<String> diskCacheStrategy(DrawableRequestBuilder<String> builder, String url) {
        // A URL starting with "https" already matches the "http" prefix and gets
        // DiskCacheStrategy.ALL, which caches both the fetched data and the transformed result; a
        // null URL or a local path keeps the builder's default.
        if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
            return builder.diskCacheStrategy(DiskCacheStrategy.ALL);
        }
        return builder;
    }

    private ImageLifecycleListener addImageListener(DrawableRequestBuilder<String> builder, final ImageListener listener) {
        // Without a listener the request still runs into the target below, so the image is fetched
        // and cached but no one is told of the result.
        if (listener != null) {
            // listener sets the callback on the builder itself, so its return value need not be
            // kept.
            builder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    if (listener != null) {
                        // Every failure, whatever its cause, is reported as NETWORK_DENIED, with
                        // Glide's exception kept as the cause.
                        listener.onLoadingFailed(new ImageException(ImageException.ErrorType.NETWORK_DENIED, e));
                    }
                    // Returning false lets Glide go on with its normal failure handling for the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    if (listener != null) {
                        listener.onLoadingComplete(resource);
                    }
                    // Returning false lets Glide also deliver the drawable to the target, which
                    // ignores it.
                    return false;
                }
            });
        }
        // A SimpleTarget built without a size asks Glide for the original image size; into starts
        // the request and returns this target, which is also a LifecycleListener.
        LifecycleListener lifecycleListener = builder.into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                // do nothing
            }
        });
        return wrapLifecycleListener(lifecycleListener);
    }

    /**
     * Each method forwards the call unchanged to the Glide listener, so starting, stopping or
     * destroying through the returned object acts on the Glide target directly.
     */
    private ImageLifecycleListener wrapLifecycleListener(final LifecycleListener lifecycleListener) {
        return new ImageLifecycleListener() {
            @Override
            public void onStart() {
                lifecycleListener.onStart();
            }

            @Override
            public void onStop() {
                lifecycleListener.onStop();
            }

            @Override
            public void onDestroy() {
                lifecycleListener.onDestroy();
            }
        };
    }
}
