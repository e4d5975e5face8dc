/*
 * Camera open is the one callback that returns data; the others report capture start, capture stop
 * and errors.
 */
package com.qiniu.droid.rtc;

import java.util.List;

import org.webrtc.Size;

/**
 * 摄像头事件监听器
 */
public interface QNCameraEventListener {

    /**
     * 摄像头打开时回调支持的尺寸和帧率，返回值交给摄像头采集器。
     */
    int[] onCameraOpened(List<Size> sizes, List<Integer> frameRates);

    void onCaptureStarted();

    void onCaptureStopped();

    void onError(int errorCode, String errorMsg);
}
