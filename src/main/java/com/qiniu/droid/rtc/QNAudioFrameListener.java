/*
 * Receives the same five values a QNAudioFrame holds, passed as separate arguments.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * PCM 音频数据回调
 */
public interface QNAudioFrameListener {

    void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
