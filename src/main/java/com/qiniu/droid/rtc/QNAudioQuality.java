/*
 * Immutable and unchecked pair of sample rate and channel count. For example,
 * QNAudioQualityPreset.STANDARD is new QNAudioQuality(48000, 1).
 */
package com.qiniu.droid.rtc;

/**
 * 音频质量：采样率与声道数。
 */
public class QNAudioQuality {
    private final int mSampleRate;
    private final int mChannelCount;

    public QNAudioQuality(int sampleRate, int channelCount) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }
}
