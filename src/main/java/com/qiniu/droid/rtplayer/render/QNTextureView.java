/*
 * Reuses the rtc QNTextureView unchanged apart from init. init tears down first and then
 * delegates, so this player-side type can be inited repeatedly with a shared EGL context and
 * events listener.
 */
package com.qiniu.droid.rtplayer.render;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

/**
 * TextureView 渲染窗口，与 rtc 的 QNTextureView 相同：帧交给 EglRenderer，画到本视图的 SurfaceTexture 上。
 */
public class QNTextureView extends com.qiniu.droid.rtc.QNTextureView {

    public QNTextureView(Context context) {
        super(context);
    }

    /** The player inits the view for each new video track; the previous init is released first. */
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        release();
        super.init(sharedContext, rendererEvents);
    }
}
