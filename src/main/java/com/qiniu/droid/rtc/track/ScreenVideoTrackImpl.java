/*
 * Native code constructs this track, and the constructor creates its screen source and shares it
 * with the parent. applyConfig starts capture using only the encoder config's width, height and
 * frame rate.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.media.ScreenVideoTrackSource;

import org.webrtc.CalledByNative;

/**
 * Local track of the screen. Its source is a ScreenVideoTrackSource, which is also the parent's
 * videoSource; capture needs the permission granted through QNScreenCaptureUtil first.
 */
public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {
    private final ScreenVideoTrackSource source;

    @CalledByNative
    public ScreenVideoTrackImpl(long p) {
        super(p);
        // One assignment sets both fields, so the parent's videoSource and this class's source are
        // the same object.
        videoSource = source = new ScreenVideoTrackSource();
    }

    /**
     * Starts screen capture at the configured encoder size and frame rate.
     */
    public void applyConfig(QNScreenVideoTrackConfig config) {
        QNVideoEncoderConfig encoderConfig = config.getVideoEncoderConfig();
        source.startCapture(encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
    }
}
