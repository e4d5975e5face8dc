/*
 * Wraps a native audio-source handle that is fixed at construction; getID forwards it to a native
 * call and returns 0 with a logged warning when the handle is zero.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioSource;
import com.qiniu.droid.rtc.utils.Logger;

public class RTCAudioSource implements QNAudioSource {

    private static final String TAG = "RTCAudioSource";

    private final long nativeHandle;

    public RTCAudioSource(long source) {
        nativeHandle = source;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    @Override
    public int getID() {
        if (isHandleValid()) {
            return nativeGetID(nativeHandle);
        }
        return 0;
    }

    private boolean isHandleValid() {
        if (nativeHandle != 0L) {
            return true;
        }

        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    /**
     * An instance method, unlike the mixers' static natives, yet it still takes the handle
     * explicitly.
     */
    private native int nativeGetID(long handle);
}
