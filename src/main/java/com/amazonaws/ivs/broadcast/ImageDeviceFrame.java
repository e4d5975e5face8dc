/*
 * Wraps a native frame handle and gives it back once, zeroing the handle under the object lock.
 */
package com.amazonaws.ivs.broadcast;

/**
 * A frame sent to a surface device, handed to its {@link ImageDevice.FrameCallback}. The frame
 * belongs to the device and must be given back with {@link #returnFrame()}.
 */
public class ImageDeviceFrame {
    private long handle;

    /** @hide */
    ImageDeviceFrame(long handle) {
        this.handle = handle;
    }

    /**
     * Gives the frame back to the device. Later calls do nothing.
     */
    public synchronized void returnFrame() {
        if (handle == 0) {
            return;
        }
        returnFrame(handle);
        // The handle is zeroed after the native return, so a second call from any thread returns
        // early.
        handle = 0;
    }

    private native void returnFrame(long handle);
}
