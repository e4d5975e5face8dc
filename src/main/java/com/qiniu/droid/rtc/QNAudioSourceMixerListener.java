/*
 * Reports errors only, as an integer code plus a message.
 */
package com.qiniu.droid.rtc;

/**
 * 音频源混音器事件监听器
 */
public interface QNAudioSourceMixerListener {

    void onError(int errorCode, String errorMsg);
}
