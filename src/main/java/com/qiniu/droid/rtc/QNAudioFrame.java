/*
 * Immutable holder for one PCM frame: a buffer, its size and the format the data is in. The
 * constructor neither checks nor copies anything. The caller's ByteBuffer is stored as is, so its
 * contents and position stay shared with the caller.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * 一帧 PCM 音频数据，用于自定义音频轨道和音频源混音器。
 */
public class QNAudioFrame {
    private final ByteBuffer mData;
    private final int mSize;
    private final int mBitsPerSample;
    private final int mSampleRate;
    private final int mNumberOfChannels;

    public QNAudioFrame(ByteBuffer data, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
        mData = data;
        mSize = size;
        mBitsPerSample = bitsPerSample;
        mSampleRate = sampleRate;
        mNumberOfChannels = numberOfChannels;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public int getSize() {
        return mSize;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumberOfChannels() {
        return mNumberOfChannels;
    }
}
