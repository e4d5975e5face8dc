/*
 * Every per-effect call names its effect by the integer ID given to createAudioEffect, which ties
 * that ID to a file path. The calls ending in All, and setAllEffectsVolume, take no ID.
 */
package com.qiniu.droid.rtc;

/**
 * 音效混音器，通过音效 ID 控制每个音效。
 */
public interface QNAudioEffectMixer {

    QNAudioEffect createAudioEffect(int effectID, String filePath);

    void setPublishEnabled(int effectID, boolean enable);

    boolean isPublishEnabled(int effectID);

    boolean start(int effectID);

    boolean stop(int effectID);

    boolean pause(int effectID);

    boolean resume(int effectID);

    boolean stopAll();

    boolean pauseAll();

    boolean resumeAll();

    long getCurrentPosition(int effectID);

    void setVolume(int effectID, float volume);

    float getVolume(int effectID);

    void setAllEffectsVolume(float volume);
}
