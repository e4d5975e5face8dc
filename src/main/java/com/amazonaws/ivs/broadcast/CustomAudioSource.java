/*
 * An audio source fed by the application. A zeroed handle guards release, so the native source is
 * freed only once per object.
 */
package com.amazonaws.ivs.broadcast;

/**
 * An audio source fed by the application through {@link #appendBuffer}. Its descriptor is a
 * USER_AUDIO one, so it accepts {@link #configure}.
 */
public class CustomAudioSource extends AudioSource implements Releasable {

    /** @hide */
    CustomAudioSource(String tag, long handle) {
        super(tag, handle);
    }

    /**
     * Releases the native source. Later calls do nothing.
     */
    @Override
    public synchronized void release() {
        if (handle == 0) {
            return;
        }
        // Invalidated before the native release, so the Java side stops treating the device as
        // usable before its handle goes away.
        invalidate();
        releaseImpl(handle);
        handle = 0;
    }

    private native void releaseImpl(long handle);
}
