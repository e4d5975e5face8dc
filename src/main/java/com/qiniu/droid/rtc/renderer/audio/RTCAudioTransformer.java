/*
 * Forwards each call unchanged to native code. init sets up a conversion between a source and a
 * destination sample format and returns its handle, resample converts a block with that handle,
 * and destroy frees it. Because the formats can differ, the returned byte count can differ from
 * the input size.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

/**
 * Native resampler of the amix library. init returns the handle that every other call takes;
 * -1 means the formats could not be set up.
 */
public class RTCAudioTransformer {

    public long init(int srcSampleRate, int srcChannels, int srcBitsPerSample,
                     int dstSampleRate, int dstChannels, int dstBitsPerSample) {
        return nativeInit(srcSampleRate, srcChannels, srcBitsPerSample, dstSampleRate, dstChannels, dstBitsPerSample);
    }

    /**
     * Converts size bytes of src from srcOffset and writes them to dst at dstOffset.
     *
     * @return the number of bytes written to dst
     */
    public int resample(long handle, ByteBuffer src, int srcOffset, int size, ByteBuffer dst, int dstOffset) {
        return nativeResample(handle, src, srcOffset, size, dst, dstOffset);
    }

    public void destroy(long handle) {
        nativeDestroy(handle);
    }

    private native long nativeInit(int srcSampleRate, int srcChannels, int srcBitsPerSample,
                                   int dstSampleRate, int dstChannels, int dstBitsPerSample);

    /**
     * This class does not load the native library; it must be loaded before init runs.
     */
    private native int nativeResample(long handle, ByteBuffer src, int srcOffset, int size, ByteBuffer dst, int dstOffset);

    private native void nativeDestroy(long handle);
}
