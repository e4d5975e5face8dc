package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

/**
 * Camera capture callbacks, set through QNRTCEngine.setCaptureVideoCallBack. Both frame callbacks
 * carry the system timestamp in nanoseconds.
 */
public interface QNCaptureVideoCallback {

    /**
     * 开始采集
     */
    void onCaptureStarted();

    /**
     * 渲染视频帧回调
     *
     * @param textureBuffer 渲染帧的纹理
     * @param timeStampNs   系统时间戳
     */
    void onRenderingFrame(VideoFrame.TextureBuffer textureBuffer, long timeStampNs);

    /**
     * 预览视频帧回调
     *
     * @param data        帧数据
     * @param width       帧宽
     * @param height      帧高
     * @param orientation 方向
     * @param format      图片格式
     * @param timeStampNs 系统时间戳
     */
    void onPreviewFrame(byte[] data, int width, int height, int orientation, int format, long timeStampNs);

    /**
     * 结束采集
     */
    void onCaptureStopped();
}
