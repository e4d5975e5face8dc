/*
 * Passed as the type argument of both QNVideoFrameListener callbacks.
 */
package com.qiniu.droid.rtc;

/**
 * 视频帧数据类型
 */
public enum QNVideoFrameType {
    YUV_NV21,
    TEXTURE_RGB,
}
