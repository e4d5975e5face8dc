/*
 * The encoder settings are a final initialiser with no setter, so every instance uses the same
 * values. The fourth argument, 800 * 1000, evaluates to 800000.
 */
package com.qiniu.droid.rtc;

/**
 * 自定义视频轨道配置：编码 640x480，15 fps，800 kbps。
 */
public class QNCustomVideoTrackConfig {
    private final QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 15, 800 * 1000);

    public QNCustomVideoTrackConfig() {
    }

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }
}
