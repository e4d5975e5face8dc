/*
 * Success reports the new facing as a boolean, while failure carries only a message.
 */
package com.qiniu.droid.rtc;

/**
 * 切换摄像头结果回调
 */
public interface QNCameraSwitchResultCallback {

    /**
     * @param isFrontCamera 切换后是否为前置摄像头
     */
    void onSwitched(boolean isFrontCamera);

    void onError(String errorMessage);
}
