package com.qiniu.droid.rtplayer.render;

import android.content.Context;

/**
 * TextureView 渲染窗口，与 rtc 的 QNTextureView 相同：帧交给 EglRenderer，画到本视图的 SurfaceTexture 上。
 */
public class QNTextureView extends com.qiniu.droid.rtc.QNTextureView {

    public QNTextureView(Context context) {
        super(context);
    }
}
