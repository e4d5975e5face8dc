/*
 * sendSEI comes in four forms: a string or byte payload, each with or without a uuid. Only the
 * byte forms return an int.
 */
package com.qiniu.droid.rtc;

/**
 * 本地视频轨道
 */
public interface QNLocalVideoTrack extends QNLocalTrack {

    void play(QNRenderView renderView);

    void sendSEI(String sei, int repeatCount);

    void sendSEI(String sei, byte[] uuid, int repeatCount);

    int sendSEI(byte[] sei, int repeatCount);

    int sendSEI(byte[] sei, byte[] uuid, int repeatCount);

    void setVideoEncoderConfig(QNVideoEncoderConfig config);

    void setVideoFrameListener(QNVideoFrameListener listener);
}
