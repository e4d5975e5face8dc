package com.qiniu.droid.rtc;

/**
 * 音效，由 {@link QNAudioEffectMixer#createAudioEffect(int, String)} 创建。
 */
public interface QNAudioEffect {
}
