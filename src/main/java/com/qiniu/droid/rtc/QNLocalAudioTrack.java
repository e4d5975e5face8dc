/*
 * Volume is set as a double but its level is read back as a float.
 */
package com.qiniu.droid.rtc;

/**
 * 本地音频轨道
 */
public interface QNLocalAudioTrack extends QNLocalTrack {

    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);
}
