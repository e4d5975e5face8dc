package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

/**
 * 本地视频数据 Callback
 */
@Deprecated
public interface QNLocalVideoCallback extends QNSurfaceTextureCallback {

    /**
     * 采集后的视频纹理数据回调
     *
     * @param textureId          视频帧纹理 id
     * @param width              宽度
     * @param height             高度
     * @param textureType        视频帧纹理类型
     * @param systemClockNanosec 系统时间
     * @return 视频帧纹理 id，用于替换原始纹理数据，如果返回原参数值则不做替换
     */
    int onRenderingFrame(int textureId, int width, int height, VideoFrame.TextureBuffer.Type textureType,
                         long systemClockNanosec);

    /**
     * 采集后的视频原始数据回调
     *
     * @param data               待替换的原始视频帧字节数组
     * @param width              宽度
     * @param height             高度
     * @param orientation        视频被旋转的角度
     * @param format             类型
     * @param systemClockNanosec 系统时间
     */
    void onPreviewFrame(byte[] data, int width, int height, int orientation, int format, long systemClockNanosec);
}
