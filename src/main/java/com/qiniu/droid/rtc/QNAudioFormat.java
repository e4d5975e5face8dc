/*
 * Immutable value holding channels, sample rate and bits per sample, set once and never checked.
 * For example, new QNAudioFormat(2, 48000, 16).toString() gives QNAudioFormat{channels=2,
 * sampleRate=48000, bitsPerSample=16}.
 */
package com.qiniu.droid.rtc;

/**
 * PCM 音频格式：声道数、采样率、采样位数。
 */
public class QNAudioFormat {
    private final int mChannels;
    private final int mSampleRate;
    private final int mBitsPerSample;

    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public String toString() {
        return "QNAudioFormat{channels=" + mChannels + ", sampleRate=" + mSampleRate + ", bitsPerSample=" + mBitsPerSample + '}';
    }
}
