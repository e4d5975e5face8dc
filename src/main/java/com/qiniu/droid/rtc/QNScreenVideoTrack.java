/*
 * The static support check delegates to QNScreenCaptureUtil, so it needs no track instance.
 */
package com.qiniu.droid.rtc;

/**
 * 屏幕录制视频轨道
 */
public interface QNScreenVideoTrack extends QNLocalVideoTrack {

    static boolean isScreenCaptureSupported() {
        return QNScreenCaptureUtil.isScreenCaptureSupported();
    }
}
