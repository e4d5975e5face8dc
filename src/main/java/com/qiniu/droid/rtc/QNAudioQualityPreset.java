package com.qiniu.droid.rtc;

/**
 * 预设的音频质量
 */
public class QNAudioQualityPreset {
    /**
     * 48000 Hz 单声道
     */
    public static final QNAudioQuality STANDARD = new QNAudioQuality(48000, 1);
}
