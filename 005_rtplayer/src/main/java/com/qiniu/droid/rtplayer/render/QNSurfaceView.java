package com.qiniu.droid.rtplayer.render;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

/**
 * SurfaceView 渲染窗口，即引擎的 SurfaceViewRenderer。
 */
public class QNSurfaceView extends SurfaceViewRenderer {

    public QNSurfaceView(Context context) {
        super(context);
    }
}
