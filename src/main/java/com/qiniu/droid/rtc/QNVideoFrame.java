/*
 * Plain public fields with no constructor or checks; the caller fills whichever of buffer and
 * texture it uses.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNTexture;

/**
 * 应用推入的一帧视频：NV21 数据 {@link #buffer} 或纹理 {@link #texture}。
 */
public class QNVideoFrame {
    public byte[] buffer;
    public QNTexture texture;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;
}
