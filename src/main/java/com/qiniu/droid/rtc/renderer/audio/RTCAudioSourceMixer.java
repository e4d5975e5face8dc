/*
 * Java side of a native audio source mixer: it keeps a native handle, set after construction
 * through setNativeHandle, and forwards each QNAudioSourceMixer call to a static native method
 * with that handle and a source ID. While the handle is 0, each call logs a warning and returns
 * null, false, 0 or nothing. Created RTCAudioSource objects are kept so release can destroy their
 * native sources. Errors reported through onError reach the user's listener on the main thread.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioSource;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RTCAudioSourceMixer implements QNAudioSourceMixer, QNAudioSourceMixerListener {
    private static final String TAG = "QRTCDroid";

    /**
     * 0 means no native mixer yet or already released; every forwarding method checks it first.
     */
    private long nativeHandle;
    private final QNAudioSourceMixerListener listener;
    /**
     * Each source created, in creation order; only release reads it, and nothing shown removes
     * entries.
     */
    private final List<RTCAudioSource> audioSources;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread, whatever thread reports
     * the error.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RTCAudioSourceMixer(QNAudioSourceMixerListener listener) {
        this.listener = listener;
        audioSources = new ArrayList<>();
    }

    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        Logger.i(TAG, "native handle " + this.nativeHandle);
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Destroys each tracked native source, then zeroes the handle so later calls become no-ops; a
     * second call only logs the invalid-handle warning.
     */
    public void release() {
        if (hasNativeHandle()) {
            for (RTCAudioSource audioSource : audioSources) {
                nativeDestroyAudioSource(nativeHandle, audioSource.getNativeHandle());
            }
            nativeHandle = 0;
        }
    }

    @Override
    public QNAudioSource createAudioSource(int sourceID) {
        if (!hasNativeHandle()) {
            return null;
        }
        RTCAudioSource audioSource = new RTCAudioSource(nativeCreateAudioSource(nativeHandle, sourceID, false));
        audioSources.add(audioSource);
        return audioSource;
    }

    @Override
    public QNAudioSource createAudioSource(int sourceID, boolean blockingMode) {
        if (!hasNativeHandle()) {
            return null;
        }
        RTCAudioSource audioSource = new RTCAudioSource(nativeCreateAudioSource(nativeHandle, sourceID, blockingMode));
        audioSources.add(audioSource);
        return audioSource;
    }

    @Override
    public void setPublishEnabled(int sourceID, boolean enabled) {
        if (hasNativeHandle()) {
            nativeSetPublishEnabled(nativeHandle, sourceID, enabled);
        }
    }

    @Override
    public boolean isPublishEnabled(int sourceID) {
        return hasNativeHandle() && nativeIsPublishEnabled(nativeHandle, sourceID);
    }

    @Override
    public void setVolume(int sourceID, float volume) {
        if (hasNativeHandle()) {
            nativeSetVolume(nativeHandle, sourceID, volume);
        }
    }

    @Override
    public float getVolume(int sourceID) {
        return hasNativeHandle() ? nativeGetVolume(nativeHandle, sourceID) : 0;
    }

    @Override
    public void setAllSourcesVolume(float volume) {
        if (hasNativeHandle()) {
            nativeSetAllSourcesVolume(nativeHandle, volume);
        }
    }

    @Override
    public int pushAudioFrame(int sourceID, QNAudioFrame frame) {
        return hasNativeHandle() ? nativePushAudioFrame(nativeHandle, sourceID,
                frame.getData(), frame.getSize(), frame.getBitsPerSample(),
                frame.getSampleRate(), frame.getNumberOfChannels()) : 0;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * The warning includes this object's identity, to tell which mixer was used before its handle
     * was set or after release.
     */
    private boolean hasNativeHandle() {
        if (nativeHandle == 0) {
            Logger.w(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    /**
     * Returns the raw pointer of a new native source under this mixer; release later passes it to
     * nativeDestroyAudioSource.
     */
    private static native long nativeCreateAudioSource(long nativeHandle, int sourceID, boolean blockingMode);

    private static native void nativeDestroyAudioSource(long nativeHandle, long sourceRawHandle);

    private static native void nativeSetPublishEnabled(long nativeHandle, int sourceID, boolean publishEnabled);

    private static native boolean nativeIsPublishEnabled(long nativeHandle, int sourceID);

    private static native void nativeSetVolume(long nativeHandle, int sourceID, float volume);

    private static native float nativeGetVolume(long nativeHandle, int sourceID);

    private static native void nativeSetAllSourcesVolume(long nativeHandle, float volume);

    private static native int nativePushAudioFrame(long nativeHandle, int sourceID, ByteBuffer buffer,
                                                   int length, int bitsPerSample, int sampleRate, int channel);
}
