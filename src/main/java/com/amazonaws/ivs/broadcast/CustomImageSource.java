/*
 * An image source fed by the application and built on SurfaceSource. Release invalidates it, frees
 * the native source and zeroes the shared handle, so repeat calls return early.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;

/**
 * An image source fed by the application, which draws its images into
 * {@link #getInputSurface()}.
 */
public class CustomImageSource extends SurfaceSource implements Releasable {

    /** @hide */
    CustomImageSource(Context context, Device.Descriptor descriptor, Handler handler, String tag, long handle) {
        // Starts with no frame callback; one can be added later through setOnFrameCallback.
        super(context, descriptor, null, handler, tag, handle);
    }

    /**
     * Releases the native source. Later calls do nothing.
     */
    @Override
    public synchronized void release() {
        if (handle == 0) {
            return;
        }
        invalidate();
        releaseImpl(handle);
        handle = 0;
    }

    private native void releaseImpl(long handle);
}
