package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * 远端 Audio 数据回调接口
 */
public interface QNRemoteAudioCallback {

    /**
     * 远端音频数据回调
     *
     * @param userId         用户 ID
     * @param audioBuffer     音频数据 (PCM)
     * @param sampleRate      采样率
     * @param channels        通道数量
     * @param sampleSizeInBits 每个采样比特数
     * @param tick            系统时钟
     */
    void onRemoteAudioAvailable(String userId, ByteBuffer audioBuffer, int sampleRate, int channels, int sampleSizeInBits, int tick);
}
