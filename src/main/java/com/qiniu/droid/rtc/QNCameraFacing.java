/*
 * Two facings; QNCameraVideoTrackConfig always uses FRONT and has no setter.
 */
package com.qiniu.droid.rtc;

/**
 * 摄像头朝向
 */
public enum QNCameraFacing {
    FRONT,
    BACK,
}
