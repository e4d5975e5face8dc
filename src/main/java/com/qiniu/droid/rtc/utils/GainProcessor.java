/*
 * A Java front for a native gain stage. init stores the handle that nativeInit returns. start,
 * setVolume, process and release pass that handle to native code only while it is non-zero, so any
 * of them called before a successful init or after release does nothing, and process returns 0.
 * release zeroes the handle, which makes a second release a no-op.
 */
package com.qiniu.droid.rtc.utils;

/**
 * PCM gain stage of the amix library. The native side keeps the state behind the handle; 0 means
 * not initialised or released.
 */
public class GainProcessor {
    private static final String TAG = "GainProcessor";

    private long nativeHandle;

    /**
     * @param sampleRate    in Hz
     * @param channelConfig AudioFormat.CHANNEL_OUT_MONO or CHANNEL_OUT_STEREO
     * @param audioFormat   AudioFormat.ENCODING_PCM_16BIT
     */
    public boolean init(int sampleRate, int channelConfig, int audioFormat) {
        nativeHandle = nativeInit(sampleRate, channelConfig, audioFormat);
        if (nativeHandle == 0) {
            Logger.w(TAG, "init failed");
            return false;
        }
        return true;
    }

    public void start() {
        if (nativeHandle != 0) {
            nativeStart(nativeHandle);
        }
    }

    public void setVolume(float volume) {
        if (nativeHandle != 0) {
            nativeSetVolume(nativeHandle, volume);
        }
    }

    /**
     * Applies the gain in place to size bytes of data starting at offset. Returns the bytes
     * processed, or 0 when not initialised.
     */
    public int process(byte[] data, int offset, int size) {
        if (nativeHandle == 0) {
            return 0;
        }
        return nativeProcess(nativeHandle, data, offset, size);
    }

    public void release() {
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            // Zeroing the handle right after nativeRelease stops every later call from passing the
            // released handle to native code.
            nativeHandle = 0;
        }
    }

    /**
     * The natives are static: all processing state sits behind the handle argument, and the Java
     * object holds only that number.
     */
    private static native long nativeInit(int sampleRate, int channelConfig, int audioFormat);

    private static native void nativeStart(long handle);

    private static native void nativeSetVolume(long handle, float volume);

    private static native int nativeProcess(long handle, byte[] data, int offset, int size);

    private static native void nativeRelease(long handle);
}
