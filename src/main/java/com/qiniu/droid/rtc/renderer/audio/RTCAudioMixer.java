/*
 * Forwards each call unchanged to native code. init returns a handle, mix combines two PCM buffers
 * into a third using that handle, and destroy frees it. A caller therefore checks the init result
 * against 0 and calls destroy once per handle.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

/**
 * Native PCM mixer of the amix library. init returns the handle that every other call takes.
 */
public class RTCAudioMixer {

    /**
     * @param maxFrameSize largest number of bytes mixed in one call
     * @return the native handle, 0 on failure
     */
    public long init(int maxFrameSize) {
        return nativeInit(maxFrameSize);
    }

    /**
     * Mixes size bytes of the two inputs, each scaled by its volume, into out at outOffset.
     */
    public int mix(long handle, ByteBuffer first, int firstOffset, float firstVolume,
                   ByteBuffer second, int secondOffset, float secondVolume,
                   ByteBuffer out, int outOffset, int bitsPerSample, int size) {
        return nativeMix(handle, first, firstOffset, firstVolume, second, secondOffset, secondVolume,
                out, outOffset, bitsPerSample, size);
    }

    public void destroy(long handle) {
        nativeDestroy(handle);
    }

    /**
     * This class does not load the native library, so it must already be loaded when init runs.
     */
    private native long nativeInit(int maxFrameSize);

    private native int nativeMix(long handle, ByteBuffer first, int firstOffset, float firstVolume,
                                 ByteBuffer second, int secondOffset, float secondVolume,
                                 ByteBuffer out, int outOffset, int bitsPerSample, int size);

    private native void nativeDestroy(long handle);
}
