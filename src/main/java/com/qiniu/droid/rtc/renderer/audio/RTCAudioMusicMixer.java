/*
 * Wraps a native music mixer behind a long handle set through setNativeHandle. Each control method
 * forwards to a static native call and returns false, 0 or nothing while the handle is zero. It
 * also acts as the native side's listener, reposting onMixing, onStateChanged and onError to the
 * main Looper before calling the listener given at construction. getDuration is static and takes a
 * file path directly, needing no handle.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.utils.Logger;

public class RTCAudioMusicMixer implements QNAudioMusicMixer, QNAudioMusicMixerListener {
    private static final String TAG = "RTCAudioEffectMixer";

    /**
     * Zero means unusable. release only zeroes the handle, and this class makes no native destroy
     * call.
     */
    private long nativeHandle;
    private final QNAudioMusicMixerListener listener;
    /**
     * Bound to the main Looper, so listener callbacks always arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RTCAudioMusicMixer(QNAudioMusicMixerListener mixerListener) {
        listener = mixerListener;
    }

    public void setNativeHandle(long handle) {
        nativeHandle = handle;
        Logger.info(TAG, "native handle " + nativeHandle);
    }

    @Override
    public void setPublishEnabled(boolean enable) {
        if (isHandleValid()) {
            nativeSetPublishEnabled(nativeHandle, enable);
        }
    }

    @Override
    public boolean isPublishEnabled() {
        if (isHandleValid()) {
            return nativeIsPublishEnabled(nativeHandle);
        }
        return false;
    }

    /**
     * Static, so it works without a mixer instance or a valid handle.
     */
    public static long getDuration(String path) {
        return nativeGetDuration(path);
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Only forgets the handle; every later call logs a warning and returns its default.
     */
    public void release() {
        if (isHandleValid()) {
            nativeHandle = 0L;
        }
    }

    @Override
    public boolean start() {
        if (isHandleValid()) {
            // Passes a loop count of 0, so this behaves exactly like start(0).
            return nativeStart(nativeHandle, 0);
        }
        return false;
    }

    @Override
    public boolean start(int loopCount) {
        if (isHandleValid()) {
            return nativeStart(nativeHandle, loopCount);
        }
        return false;
    }

    @Override
    public boolean stop() {
        if (isHandleValid()) {
            return nativeStop(nativeHandle);
        }
        return false;
    }

    @Override
    public boolean pause() {
        if (isHandleValid()) {
            return nativePause(nativeHandle);
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (isHandleValid()) {
            return nativeResume(nativeHandle);
        }
        return false;
    }

    @Override
    public boolean seekTo(long position) {
        if (isHandleValid()) {
            return nativeSeekTo(nativeHandle, position);
        }
        return false;
    }

    @Override
    public void setMixingVolume(float volume) {
        if (isHandleValid()) {
            // Uses the same native setter as setMusicVolume, and getMixingVolume uses the same
            // getter as getMusicVolume, so the two names control one value.
            nativeSetMusicVolume(nativeHandle, volume);
        }
    }

    @Override
    public float getMixingVolume() {
        if (isHandleValid()) {
            return nativeGetMusicVolume(nativeHandle);
        }
        return 0f;
    }

    @Override
    public void setMusicVolume(float volume) {
        if (isHandleValid()) {
            nativeSetMusicVolume(nativeHandle, volume);
        }
    }

    @Override
    public float getMusicVolume() {
        if (isHandleValid()) {
            return nativeGetMusicVolume(nativeHandle);
        }
        return 0f;
    }

    @Override
    public void setStartPosition(long position) {
        if (isHandleValid()) {
            // The position is passed unchanged to native; getStartPosition returns 0 when the
            // handle is invalid.
            nativeSetStartPosition(nativeHandle, position);
        }
    }

    @Override
    public long getStartPosition() {
        if (isHandleValid()) {
            return nativeGetStartPosition(nativeHandle);
        }
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        if (isHandleValid()) {
            return nativeGetCurrentPosition(nativeHandle);
        }
        return 0;
    }

    /**
     * Shared guard: a zero handle logs a warning naming this instance, and the caller returns
     * false, 0 or nothing.
     */
    private boolean isHandleValid() {
        if (nativeHandle != 0L) {
            return true;
        }

        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    @Override
    public void onMixing(long currentTime) {
        // currentTime is captured in the lambda, so each progress event keeps its own value even
        // when delivered later on the main thread.
        handler.post(() -> {
            if (listener != null) {
                listener.onMixing(currentTime);
            }
        });
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState state) {
        handler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(errorCode, errorMsg);
            }
        });
    }

    private static native void nativeSetPublishEnabled(long handle, boolean enable);

    private static native boolean nativeIsPublishEnabled(long handle);

    private static native boolean nativeStart(long handle, int loopCount);

    private static native boolean nativeStop(long handle);

    private static native boolean nativePause(long handle);

    private static native boolean nativeResume(long handle);

    private static native boolean nativeSeekTo(long handle, long value);

    private static native long nativeGetCurrentPosition(long handle);

    private static native void nativeSetMusicVolume(long handle, float volume);

    private static native float nativeGetMusicVolume(long handle);

    private static native void nativeSetStartPosition(long handle, long value);

    private static native long nativeGetStartPosition(long handle);

    private static native long nativeGetDuration(String path);

}
