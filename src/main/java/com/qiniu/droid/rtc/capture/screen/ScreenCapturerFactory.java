/*
 * Builds a WebRTC screen capturer from the consent Intent that ScreenCaptureRequester stored, and
 * logs and returns null while none is stored. Each call creates a new capturer from the same
 * stored Intent.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public class ScreenCapturerFactory {
    private static final String TAG = "ScreenCapturerFactory";

    /**
     * Returns null until the screen-capture permission has been granted through
     * QNScreenCaptureUtil.
     */
    public static VideoCapturer createCapturer() {
        Intent data = ScreenCaptureRequester.getPermissionData();
        if (data == null) {
            Logger.e(TAG, "screen capture permission not granted, call QNScreenCaptureUtil.requestScreenCapture first");
            return null;
        }
        return new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // The callback only logs the stop; nothing else in this class reacts to it.
                Logger.i(TAG, "screen projection stopped");
            }
        });
    }
}
