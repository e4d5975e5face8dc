/*
 * Immutable and unchecked width, height and frame rate. For example, QNCameraVideoTrackConfig
 * builds new QNVideoFormat(640, 480, 30), so getWidth gives 640, getHeight 480 and getFrameRate
 * 30.
 */
package com.qiniu.droid.rtc;

/**
 * 视频尺寸与帧率
 */
public class QNVideoFormat {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    public QNVideoFormat(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
