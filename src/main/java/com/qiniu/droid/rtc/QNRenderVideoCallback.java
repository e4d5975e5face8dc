package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

/**
 * 渲染的数据 Callback 接口
 */
public interface QNRenderVideoCallback {

    /**
     * 渲染视频帧回调
     *
     * @param videoFrame {@link VideoFrame}
     */
    void onRenderingFrame(final VideoFrame videoFrame);
}
