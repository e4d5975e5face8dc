/*
 * Frames enter only through pushAudioFrame, one QNAudioFrame per call.
 */
package com.qiniu.droid.rtc;

/**
 * 自定义音频轨道，由应用推入 PCM 数据。
 */
public interface QNCustomAudioTrack extends QNLocalAudioTrack {

    void pushAudioFrame(QNAudioFrame frame);
}
