/*
 * Holds no settings; it has only a no-argument constructor.
 */
package com.qiniu.droid.rtc;

/**
 * 自定义音频轨道配置
 */
public class QNCustomAudioTrackConfig {

    public QNCustomAudioTrackConfig() {
    }
}
