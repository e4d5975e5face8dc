/*
 * Adds only the QNRenderView marker to WebRTC's SurfaceViewRenderer; all rendering behaviour is
 * inherited.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

/**
 * SurfaceView 渲染窗口
 */
public class QNSurfaceView extends SurfaceViewRenderer implements QNRenderView {

    public QNSurfaceView(Context context) {
        super(context);
    }
}
