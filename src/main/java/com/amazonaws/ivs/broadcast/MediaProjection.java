/*
 * Wraps a platform MediaProjection. It is either obtained from the user's granted intent in the
 * service context or handed in ready-made. A stop callback that only logs is registered on it at
 * once. release unregisters that callback first and then drops the reference, so a second call
 * finds null and does nothing.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the platform's media projection while the native side creates screen and system audio
 * sources from it. The sources keep their own hold on the projection, so releasing this wrapper
 * does not stop the capture.
 */
class MediaProjection {
    /**
     * Read by the native side. Null once released.
     */
    android.media.projection.MediaProjection projection;

    /**
     * Since API 34 a projection must have a callback registered before a virtual display is made
     * from it.
     */
    private final android.media.projection.MediaProjection.Callback callback =
        new android.media.projection.MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logging.i("MediaProjection: stopped");
            }
        };

    /**
     * Obtains the projection the user granted.
     *
     * @param permissionGranted the result data of the screen capture intent the user accepted
     * @param serviceContext the context of the foreground service the capture runs in
     */
    MediaProjection(Intent permissionGranted, Context serviceContext) {
        MediaProjectionManager manager = (MediaProjectionManager) serviceContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // RESULT_OK is always passed, so the intent must be the data of a request the user
        // accepted.
        this.projection = manager.getMediaProjection(Activity.RESULT_OK, permissionGranted);
        // registerCallback skips a null projection, so this constructor works even if no
        // projection came back.
        registerCallback();
    }

    /**
     * Wraps a projection that the application obtained itself.
     */
    MediaProjection(android.media.projection.MediaProjection projection) {
        this.projection = projection;
        registerCallback();
    }

    void release() {
        if (projection != null) {
            // Unregistering before dropping the reference stops the platform from keeping this
            // wrapper's callback after release.
            projection.unregisterCallback(callback);
            projection = null;
        }
    }

    private void registerCallback() {
        if (projection != null) {
            // Stop notifications arrive on the main looper, whichever thread built the wrapper.
            projection.registerCallback(callback, new Handler(Looper.getMainLooper()));
        }
    }
}
