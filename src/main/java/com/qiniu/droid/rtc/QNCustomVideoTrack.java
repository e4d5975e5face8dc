/*
 * Frames enter only through pushVideoFrame, one QNVideoFrame per call.
 */
package com.qiniu.droid.rtc;

/**
 * 自定义视频轨道，由应用推入视频帧。
 */
public interface QNCustomVideoTrack extends QNLocalVideoTrack {

    void pushVideoFrame(QNVideoFrame frame);
}
