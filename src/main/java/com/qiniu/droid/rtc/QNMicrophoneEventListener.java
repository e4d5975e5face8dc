/*
 * Microphone problems arrive only as an integer code and a message.
 */
package com.qiniu.droid.rtc;

/**
 * 麦克风事件监听器
 */
public interface QNMicrophoneEventListener {

    void onError(int errorCode, String errorMessage);
}
