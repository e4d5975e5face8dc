/*
 * Plain holder for a pushed texture, with public mutable fields: type, GL id, transform and
 * GL-thread handler.
 */
package com.qiniu.droid.rtc.model;

import android.os.Handler;

/**
 * 自定义视频轨道推入的纹理；handler 为纹理所在 GL 线程的 Handler。
 */
public class QNTexture {
    public enum TextureType {
        OES,
        RGB,
    }

    public TextureType type;
    public int id;
    public float[] transformMatrix;
    public Handler handler;
}
