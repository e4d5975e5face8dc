package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.capture.screen.ScreenCapturerFactory;
import com.qiniu.droid.rtc.QNScreenVideoTrack;

import org.webrtc.VideoCapturer;

public class ScreenVideoTrackSource extends RTCVideoTrackSource {
    private VideoCapturer screenCapturer;

    @Override
    VideoCapturer createCapturer() {
        // The capturer is created once and reused. It stays null when screen capture is
        // unsupported, and startCapture then logs that creating the capture failed.
        if (screenCapturer != null) {
            return screenCapturer;
        }

        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            screenCapturer = ScreenCapturerFactory.createCapturer();
        }

        return screenCapturer;
    }

    @Override
    public void dispose() {
        super.dispose();

        if (screenCapturer != null) {
            screenCapturer.dispose();
            screenCapturer = null;
        }
    }
}
