/*
 * Receives the loaded drawable when a load succeeds, or an ImageException when it fails.
 */
package com.lorvalix.image;

import android.graphics.drawable.Drawable;

import com.lorvalix.image.exception.ImageException;

public interface ImageListener {

    void onLoadingFailed(ImageException e);

    void onLoadingComplete(Drawable drawable);

}
