/*
 * Callbacks that forward start, stop and destroy events to one image request.
 */
package com.lorvalix.image;

public interface ImageLifecycleListener {

    void onStart();

    void onStop();

    void onDestroy();
}
