package com.qiniu.droid.rtc;

/**
 * 本地视频帧数据 Callback
 */
@Deprecated
public interface QNSurfaceTextureCallback {

    /**
     * 视频帧纹理创建回调，在该回调中一般是处理特效相关的初始化操作
     */
    void onSurfaceCreated();

    /**
     * 视频帧尺寸改变回调
     *
     * @param width  宽度
     * @param height 高度
     */
    void onSurfaceChanged(int width, int height);

    /**
     * 视频帧纹理销毁回调，在该回调中一般是处理特效相关的销毁操作
     */
    void onSurfaceDestroyed();
}
