/*
 * Static shims, gated on the API level, that pass registration and deregistration of a
 * DeviceDiscovery to the StageAudioManager for the given context.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Build;

/**
 * Registers a DeviceDiscovery with the StageAudioManager, which needs API 28, from code that runs
 * on any level. Below API 28 there is no stage audio to guard, so nothing is registered.
 */
final class StageAudioManagerRegistrationBridge {
    private StageAudioManagerRegistrationBridge() {}

    static void registerStageObject(Context context, DeviceDiscovery discovery) {
        // Checked at run time on each call, so StageAudioManager is touched only on API 28 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StageAudioManager.getInstance(context).registerStageObject(discovery);
        }
    }

    static void deregisterStageObject(Context context, DeviceDiscovery discovery) {
        // Uses the same gate as registration, so below API 28 both calls do nothing and stay
        // balanced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StageAudioManager.getInstance(context).deregisterStageObject(discovery);
        }
    }
}
