/*
 * Connects a TextureView to WebRTC's EglRenderer. The view registers itself as its own surface
 * listener, and init starts the renderer. The renderer's EGL surface follows the life of the
 * SurfaceTexture. Frames from onFrame go straight to the renderer. The texture may become
 * available before or after init, so both init and onSurfaceTextureAvailable create the EGL
 * surface, and release frees the renderer.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * TextureView 渲染窗口：帧交给 EglRenderer，画到本视图的 SurfaceTexture 上。
 */
public class QNTextureView extends TextureView implements QNRenderView, VideoSink, TextureView.SurfaceTextureListener {
    private final EglRenderer eglRenderer = new EglRenderer("QNTextureView");

    public QNTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * The events are not used; callers pass null.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        // A surface that became available before init is attached now.
        if (isAvailable()) {
            eglRenderer.createEglSurface(getSurfaceTexture());
        }
    }

    public void release() {
        eglRenderer.release();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        eglRenderer.createEglSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returns true only after the renderer has let go of the surface, so the texture is released
     * by the view once nothing draws on it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        final CountDownLatch released = new CountDownLatch(1);
        // releaseEglSurface completes on the renderer's own thread, so the latch blocks this UI
        // callback until that thread has stopped drawing to the surface.
        eglRenderer.releaseEglSurface(released::countDown);
        try {
            released.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early but restores the flag, and the method still returns
            // true.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
