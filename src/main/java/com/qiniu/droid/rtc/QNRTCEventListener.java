/*
 * Only audio route changes are reported, each with the new QNAudioDevice.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * SDK 全局事件监听器，由 {@link QNRTC#init} 传入。
 */
public interface QNRTCEventListener {

    void onAudioRouteChanged(QNAudioDevice device);
}
