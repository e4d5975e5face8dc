/*
 * Holds the video encoder parameters: width, height, frame rate, bitrate and degradation
 * preference. Native code reads them through the @CalledByNative getters. The constructors store
 * the values without any checks, and the fields are package-private, so code in the same package
 * can still change them after construction.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 视频编码参数
 */
@SuppressWarnings("unused")
public class QNVideoEncoderConfig {
    int mWidth;
    int mHeight;
    int mFrameRate;
    int mBitrate;
    QNDegradationPreference mDegradation;

    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        // The four-argument form defaults the degradation preference to MAINTAIN_FRAMERATE.
        this(width, height, frameRate, bitrate, QNDegradationPreference.MAINTAIN_FRAMERATE);
    }

    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate, QNDegradationPreference degradation) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitrate = bitrate;
        mDegradation = degradation;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    @CalledByNative
    public int getFrameRate() {
        return mFrameRate;
    }

    @CalledByNative
    public QNDegradationPreference getDegradation() {
        return mDegradation;
    }
}
