package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.capture.screen.ScreenCapturerFactory;
import com.qiniu.droid.rtc.QNScreenVideoTrack;

import org.webrtc.VideoCapturer;

public class ScreenVideoTrackSource extends RTCVideoTrackSource {
    private VideoCapturer capturer2;

    @Override
    VideoCapturer createCapturer() {
        // The capturer is created once and reused. It stays null when screen capture is
        // unsupported, and startCapture2 then logs that creating the capture failed.
        if (capturer2 != null) {
            return capturer2;
        }

        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            capturer2 = ScreenCapturerFactory.createCapturer();
        }

        return capturer2;
    }

    @Override
    public void dispose() {
        super.dispose();

        if (capturer2 != null) {
            capturer2.dispose();
            capturer2 = null;
        }
    }
}
