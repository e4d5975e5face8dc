/*
 * Connects the app's pushed frames to a native local video track. The constructor, called from
 * native code, creates the external source; applyConfig starts it; and pushVideoFrame hands each
 * frame straight to it.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.media.ExternalVideoTrackSource;

import org.webrtc.CalledByNative;

/**
 * Local track fed by the app with video frames. Its source is an ExternalVideoTrackSource, which is
 * also the parent's videoSource.
 */
public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {
    private final ExternalVideoTrackSource source;

    @CalledByNative
    public CustomVideoTrackImpl(long p) {
        super(p);
        // One assignment sets both fields, so the parent's videoSource and this class's source are
        // the same object.
        videoSource = source = new ExternalVideoTrackSource();
    }

    /**
     * Starts the source at the configured encoder size and frame rate, so that pushed frames
     * reach the sinks and the native track.
     */
    public void applyConfig(QNCustomVideoTrackConfig config) {
        QNVideoEncoderConfig encoderConfig = config.getVideoEncoderConfig();
        // Only the width, height and frame rate of the encoder config are read.
        source.startCapture(encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
    }

    /**
     * Frames pushed before applyConfig are dropped by the source.
     */
    @Override
    public void pushVideoFrame(QNVideoFrame frame) {
        source.inputVideoFrame(frame);
    }
}
