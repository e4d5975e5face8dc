/*
 * onFinished names the effect by ID, while onError carries only a code and a message.
 */
package com.qiniu.droid.rtc;

/**
 * 音效混音器事件监听器
 */
public interface QNAudioEffectMixerListener {

    void onFinished(int effectID);

    void onError(int errorCode, String errorMsg);
}
