/*
 * Progress arrives as a long through onMixing, and state changes as a QNAudioMusicMixerState.
 */
package com.qiniu.droid.rtc;

/**
 * 音乐混音器事件监听器
 */
public interface QNAudioMusicMixerListener {

    void onMixing(long currentTime);

    void onStateChanged(QNAudioMusicMixerState state);

    void onError(int errorCode, String errorMsg);
}
