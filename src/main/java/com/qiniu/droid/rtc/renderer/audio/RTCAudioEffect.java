/*
 * Immutable wrapper around one native effect handle. getNativeHandle returns the long set at
 * construction, for native calls to use.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioEffect;

/**
 * Wraps a native audio effect handle that is fixed at construction. RTCAudioEffectMixer creates
 * and destroys the native effect.
 */
public class RTCAudioEffect implements QNAudioEffect {

    private final long nativeHandle;

    public RTCAudioEffect(long effect) {
        nativeHandle = effect;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }
}
