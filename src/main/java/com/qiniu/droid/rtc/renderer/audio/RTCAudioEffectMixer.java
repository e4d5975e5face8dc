/*
 * Wraps a native audio-effect mixer behind a long handle that the owner supplies through
 * setNativeHandle. Each control call forwards that handle and an effect ID to a static native
 * method, and does nothing or returns false, 0 or null while the handle is zero. Effects created
 * here are kept in a list so that release can destroy each native effect before zeroing the
 * handle. The class is also its own listener for native callbacks: it reposts onFinished and
 * onError to the main Looper before passing them to the listener given at construction.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RTCAudioEffectMixer implements QNAudioEffectMixer, QNAudioEffectMixerListener {
    private static final String TAG = "RTCAudioEffectMixer";

    /**
     * Zero means there is no native mixer. isHandleValid rejects zero, and release sets the handle
     * back to zero after destroying effects, so any call after release is ignored with a warning.
     */
    private long nativeHandle;

    private final QNAudioEffectMixerListener listener;
    /**
     * Bound to the main Looper, so listener callbacks always run on the main thread, whichever
     * thread the native side calls onFinished or onError from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds every effect returned by createAudioEffect so that release can destroy their native
     * counterparts; this class never removes entries, even after release.
     */
    private final List<RTCAudioEffect> effects;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener mixerListener) {
        listener = mixerListener;
        effects = new ArrayList<>();
    }

    /**
     * Until this is called with a non-zero value, every other method logs a warning and returns
     * its default.
     */
    public void setNativeHandle(long handle) {
        nativeHandle = handle;
        Logger.info(TAG, "native handle " + nativeHandle);
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Destroys each created effect's native object first and then zeroes the handle; a second call
     * finds the handle zero and only logs a warning.
     */
    public void release() {
        if (isHandleValid()) {
            for (RTCAudioEffect effect : effects) {
                nativeDestroyAudioEffect(nativeHandle, effect.getNativeHandle());
            }
            nativeHandle = 0L;
        }
    }

    @Override
    public QNAudioEffect createAudioEffect(int effectID, String path) {
        if (isHandleValid()) {
            // The effect ID given here is the key that later calls such as start, pause and
            // setVolume use, while the wrapper keeps the native effect's own handle, which release
            // needs.
            RTCAudioEffect effect = new RTCAudioEffect(nativeCreateAudioEffect(nativeHandle, effectID, path));
            effects.add(effect);
            return effect;
        }
        // Returns null rather than an effect when the mixer has no handle, so callers must check
        // the result.
        return null;
    }

    @Override
    public void setPublishEnabled(int effectID, boolean enable) {
        if (isHandleValid()) {
            nativeSetPublishEnabled(nativeHandle, effectID, enable);
        }
    }

    @Override
    public boolean isPublishEnabled(int effectID) {
        if (isHandleValid()) {
            return nativeIsPublishEnabled(nativeHandle, effectID);
        }
        return false;
    }

    @Override
    public boolean start(int effectID) {
        if (isHandleValid()) {
            return nativeStart(nativeHandle, effectID);
        }
        return false;
    }

    @Override
    public boolean stop(int effectID) {
        if (isHandleValid()) {
            return nativeStop(nativeHandle, effectID);
        }
        return false;
    }

    @Override
    public boolean pause(int effectID) {
        if (isHandleValid()) {
            return nativePause(nativeHandle, effectID);
        }
        return false;
    }

    @Override
    public boolean resume(int effectID) {
        if (isHandleValid()) {
            return nativeResume(nativeHandle, effectID);
        }
        return false;
    }

    @Override
    public boolean stopAll() {
        if (isHandleValid()) {
            return nativeStopAll(nativeHandle);
        }
        return false;
    }

    @Override
    public boolean pauseAll() {
        if (isHandleValid()) {
            return nativePauseAll(nativeHandle);
        }
        return false;
    }

    @Override
    public boolean resumeAll() {
        if (isHandleValid()) {
            return nativeResumeAll(nativeHandle);
        }
        return false;
    }

    @Override
    public long getCurrentPosition(int effectID) {
        if (isHandleValid()) {
            return nativeGetCurrentPosition(nativeHandle, effectID);
        }
        // Returns 0 when the handle is invalid, which looks the same as a position at the very
        // start.
        return 0;
    }

    @Override
    public void setVolume(int effectID, float volume) {
        if (isHandleValid()) {
            nativeSetVolume(nativeHandle, effectID, volume);
        }
    }

    @Override
    public float getVolume(int effectID) {
        if (isHandleValid()) {
            return nativeGetVolume(nativeHandle, effectID);
        }
        return 0f;
    }

    @Override
    public void setAllEffectsVolume(float volume) {
        if (isHandleValid()) {
            nativeSetAllEffectVolume(nativeHandle, volume);
        }
    }

    /**
     * Shared guard for every public call. A zero handle logs a warning naming this instance and
     * makes the caller fall back to its default result.
     */
    private boolean isHandleValid() {
        if (nativeHandle != 0L) {
            return true;
        }

        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    @Override
    public void onFinished(int effectID) {
        // The lambda captures effectID, so a post delivered later still reports the right effect;
        // the null check on listener runs on the main thread at delivery time.
        handler.post(() -> {
            if (listener != null) {
                listener.onFinished(effectID);
            }
        });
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
     * All native methods are static and take the mixer handle explicitly, so the Java object holds
     * no native state beyond nativeHandle.
     */
    private static native long nativeCreateAudioEffect(long handle, int effectID, String path);

    private static native void nativeDestroyAudioEffect(long handle, long effect);

    private static native void nativeSetPublishEnabled(long handle, int effectID, boolean enable);

    private static native boolean nativeIsPublishEnabled(long handle, int effectID);

    private static native boolean nativeStart(long handle, int effectID);

    private static native boolean nativeStop(long handle, int effectID);

    private static native boolean nativePause(long handle, int effectID);

    private static native boolean nativeResume(long handle, int effectID);

    private static native boolean nativeStopAll(long handle);

    private static native boolean nativePauseAll(long handle);

    private static native boolean nativeResumeAll(long handle);

    private static native long nativeGetCurrentPosition(long handle, int effectID);

    private static native void nativeSetVolume(long handle, int effectID, float volume);

    private static native float nativeGetVolume(long handle, int effectID);

    private static native void nativeSetAllEffectVolume(long handle, float volume);
}
