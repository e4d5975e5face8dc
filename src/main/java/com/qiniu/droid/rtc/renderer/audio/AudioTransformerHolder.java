/*
 * Holds a native audio transformer handle, its audio format and its input and output buffers, and
 * frees them all in release. The amix native library is loaded once, when the class is
 * initialized, and whether that worked is kept in enabled.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.utils.SharedLibraryNameHelper;

import java.nio.ByteBuffer;

public class AudioTransformerHolder {
    private static final boolean enabled = SharedLibraryNameHelper.getInstance().loadAmixLibrary();
    private RTCAudioTransformer transformer;
    private ByteBuffer outputBuffer;
    private ByteBuffer inputBuffer;

    private long transformerHandle;
    private QNAudioFormat audioFormat;
    private volatile boolean released;

    public synchronized void release() {
        // The released flag is set first and is volatile so other threads see it. The handle is
        // destroyed only if it is nonzero, so a second call does nothing.
        released = true;
        if (transformer != null) {
            if (transformerHandle != 0) {
                transformer.destroy(transformerHandle);
                transformerHandle = 0;
            }
            audioFormat = null;
            transformer = null;
        }
        if (inputBuffer != null) {
            inputBuffer.clear();
            inputBuffer = null;
        }
        if (outputBuffer != null) {
            outputBuffer.clear();
            outputBuffer = null;
        }
    }
}
