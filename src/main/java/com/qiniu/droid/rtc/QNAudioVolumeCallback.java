/*
 * Pairs each volume reading, given as a double, with the track it belongs to.
 */
package com.qiniu.droid.rtc;

/**
 * 音量回调
 */
public interface QNAudioVolumeCallback {

    void onVolumeChanged(QNTrack track, double volume);
}
