package com.qiniu.droid.rtc;

/**
 * 视频渲染窗口：{@link QNSurfaceView} 或 {@link QNTextureView}。
 */
public interface QNRenderView {
}
