/*
 * Adds only a context constructor and an init override. The override tears down first and then
 * passes the shared EGL context and events listener to the parent, which makes init repeatable on
 * the same view.
 */
package com.qiniu.droid.rtplayer.render;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * SurfaceView 渲染窗口，即引擎的 SurfaceViewRenderer。
 */
public class QNSurfaceView extends SurfaceViewRenderer {

    public QNSurfaceView(Context context) {
        super(context);
    }

    /** The player inits the view for each new video track; the previous init is released first. */
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        release();
        super.init(sharedContext, rendererEvents);
    }
}
