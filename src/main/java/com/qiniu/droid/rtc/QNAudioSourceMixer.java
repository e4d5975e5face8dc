/*
 * A source is created under an integer ID, optionally with blockingMix. Every later call,
 * including pushAudioFrame with its int result, names the source by that ID; only
 * setAllSourcesVolume takes none.
 */
package com.qiniu.droid.rtc;

/**
 * 音频源混音器：把外部推入的 PCM 数据混入麦克风音频。
 */
public interface QNAudioSourceMixer {

    QNAudioSource createAudioSource(int sourceID);

    QNAudioSource createAudioSource(int sourceID, boolean blockingMix);

    void setPublishEnabled(int sourceID, boolean enable);

    boolean isPublishEnabled(int sourceID);

    void setVolume(int sourceID, float volume);

    float getVolume(int sourceID);

    void setAllSourcesVolume(float volume);

    int pushAudioFrame(int sourceID, QNAudioFrame frame);
}
