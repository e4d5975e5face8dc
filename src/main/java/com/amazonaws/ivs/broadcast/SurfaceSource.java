/*
 * The Java side of a native image device backed by a surface. Each public call passes the handle
 * to a native method, while Java keeps the descriptor, tag, validity flag and frame callback.
 * Frames arrive from native through onFrame, which reads the callback under frameCallbackLock and
 * runs it on the handler or, without one, inline. setOnFrameCallback changes the callback and a
 * native hint together under that lock.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An image device whose frames are drawn into an input {@link Surface} that the native side
 * creates and owns.
 */
public class SurfaceSource extends ImageDevice {
    protected Context context;
    /**
     * Protected so subclasses can zero it on release. Every native call here passes its current
     * value.
     */
    protected long handle;
    /**
     * Only stored here and returned by willRotateOnConfigurationChanges.
     */
    protected boolean shouldRotateOnConfigurationChanges = false;

    private final Device.Descriptor descriptor;
    /**
     * Null means onFrame runs the callback inline on the native thread that delivered the frame.
     */
    private final Handler handler;
    private final String tag;
    /**
     * Set only by invalidate; once it is false, nothing here sets it back to true.
     */
    private boolean valid = true;

    /**
     * A separate lock from the object monitor that setRotation uses, so frame delivery never waits
     * on a rotation call.
     */
    private final Object frameCallbackLock = new Object();
    private FrameCallback frameCallback;

    /** @hide */
    SurfaceSource(Context context, @Nullable Device.Descriptor descriptor, @Nullable FrameCallback frameCallback,
                  Handler handler, String tag, long handle) {
        this.context = context;
        this.descriptor = descriptor;
        this.frameCallback = frameCallback;
        this.handler = handler;
        this.tag = tag;
        this.handle = handle;
    }

    /**
     * The surface to draw frames into, or null while the native side has none.
     */
    public Surface getInputSurface() {
        return getInputSurface(handle);
    }

    /** @hide */
    @Override
    public String getTag() {
        return tag;
    }

    /** @hide */
    @Override
    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * False once the device has been invalidated.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    /** @hide */
    @Override
    long getHandle() {
        return handle;
    }

    /** @hide */
    @Override
    int open() {
        // Always reports 0, since the native side already created the surface and there is nothing
        // to open.
        return 0;
    }

    /**
     * Marks the device unusable and drops the frame callback, as AudioSource drops its stats
     * callback.
     */
    @Override
    void invalidate() {
        valid = false;
        // Clearing under the lock means a frame delivered after invalidation finds no callback and
        // is returned at once.
        synchronized (frameCallbackLock) {
            frameCallback = null;
        }
    }

    @Override
    public synchronized void setRotation(float rotation) {
        // Synchronized on the object, so it runs in turn with other rotation calls and with
        // subclass release, which zeroes the handle.
        setHandsetRotation(handle, rotation);
    }

    /** @hide */
    @Override
    void setCheckThread(TypedLambda<Boolean> checkThread) {}

    @Override
    public void rotateOnConfigurationChanges(boolean shouldRotate) {
        shouldRotateOnConfigurationChanges = shouldRotate;
    }

    @Override
    public boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }

    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        // Native gets the integer value of the aspect mode and the context kept at construction.
        return getPreviewTextureView(handle, context, aspectMode.value);
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        return getPreviewSurfaceView(handle, context, aspectMode.value);
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode) {
        return getPreviewSurfaceTarget(handle, aspectMode.value);
    }

    /**
     * The native side sends frames to Java only while a callback is set.
     */
    @Override
    public void setOnFrameCallback(@Nullable FrameCallback callback) {
        synchronized (frameCallbackLock) {
            frameCallback = callback;
            // Sent inside the lock so the stored callback and native's forwarding state change
            // together. With null, native stops sending frames to Java.
            setFrameCallbackHint(handle, callback != null);
        }
    }

    /**
     * Called from the native side for each frame. The callback runs on the device's handler when
     * it has one. With no callback set, the frame goes straight back, so the device never runs out
     * of frames.
     */
    @SuppressWarnings("unused") /* accessed from native side */
    private void onFrame(@NonNull ImageDeviceFrame frame) {
        // The same delivery runs either posted to the handler or inline.
        Runnable deliver = () -> {
            FrameCallback callback;
            synchronized (frameCallbackLock) {
                // Read when the task runs, so a callback cleared between posting and running leads
                // to the frame being returned instead.
                callback = frameCallback;
            }
            if (callback != null) {
                // The callback now owns the frame and must call returnFrame itself, or the device
                // keeps it.
                callback.onFrame(frame);
            } else {
                frame.returnFrame();
            }
        };
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }

    private native Surface getInputSurface(long handle);
    private native void setHandsetRotation(long handle, float rotation);
    private native void setFrameCallbackHint(long handle, boolean active);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int aspectMode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, int aspectMode);
}
