/*
 * The YUV callback returns nothing. The texture callback returns a texture id and also receives
 * the transform matrix.
 */
package com.qiniu.droid.rtc;

/**
 * 视频帧回调
 */
public interface QNVideoFrameListener {

    void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs);

    /**
     * @return 处理后的纹理 id；返回传入的 textureID 表示不替换
     */
    int onTextureFrameAvailable(int textureID, QNVideoFrameType type, int width, int height, int rotation, long timestampNs, float[] transformMatrix);
}
