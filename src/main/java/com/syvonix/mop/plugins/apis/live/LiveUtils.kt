/*
 * Groups static helpers that route speaker and wired-headset queries through the live engine
 * singleton's device manager, and validate cached numeric settings.
 */
package com.syvonix.mop.plugins.apis.live

import io.anyrtc.live.ArLiveEngine

object LiveUtils {
    // Null or negative values fall back to defaultValue.
    fun checkCacheVal(value: Double?, defaultValue: Float): Float {
        // Zero passes through, so 0.0 yields 0f rather than the default.
        return if (value == null || value < 0) defaultValue else value.toFloat()
    }

    fun switchAudioMode(isSpeaker: Boolean) {
        ArLiveEngine.getInstance().deviceManager.setSpeakerphoneOn(isSpeaker)
    }

    fun checkIsWired(): Boolean {
        return ArLiveEngine.getInstance().deviceManager.checkIsWired()
    }
}
