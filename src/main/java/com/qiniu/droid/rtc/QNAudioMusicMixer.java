/*
 * Counterpart of QNAudioEffectMixer for a single music stream, so no call takes an ID. start comes
 * with and without a loop count, and each volume setter has a matching getter.
 */
package com.qiniu.droid.rtc;

/**
 * 音乐混音器
 */
public interface QNAudioMusicMixer {

    void setPublishEnabled(boolean enable);

    boolean isPublishEnabled();

    boolean start();

    boolean start(int loopCount);

    boolean stop();

    boolean pause();

    boolean resume();

    boolean seekTo(long position);

    void setMixingVolume(float volume);

    float getMixingVolume();

    void setMusicVolume(float volume);

    float getMusicVolume();

    void setStartPosition(long position);

    long getStartPosition();

    long getCurrentPosition();
}
