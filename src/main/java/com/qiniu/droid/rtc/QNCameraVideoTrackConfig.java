/*
 * Both values are final initialisers with no setter or constructor argument. Every instance is
 * therefore identical, and each getter returns the same object on every call.
 */
package com.qiniu.droid.rtc;

/**
 * 摄像头视频轨道配置：前置摄像头，640x480，30 fps。
 */
public class QNCameraVideoTrackConfig {
    private final QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
    private final QNVideoFormat mVideoCaptureConfig = new QNVideoFormat(640, 480, 30);

    public QNCameraVideoTrackConfig() {
    }

    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    public QNVideoFormat getVideoCaptureConfig() {
        return mVideoCaptureConfig;
    }
}
