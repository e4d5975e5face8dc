/*
 * A VideoSink that rewrites texture frames in place: it renders each one into an RGBA frame buffer
 * it owns, through the beauty filter when present or as a plain copy otherwise, draws any
 * watermark on top and points the frame's buffer at the resulting RGB texture. Frames without a
 * texture buffer pass through unchanged. initialize, release and onFrame issue GL calls and so
 * need the same current GL context. setBeautySetting only stores the setting and marks it dirty,
 * and the next frame applies it. dispose stops further processing but frees no GL objects.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.beauty.BeautyFilter;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.utils.SharedLibraryNameHelper;
import com.qiniu.droid.rtc.utils.AppUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public class VideoProcessor2 implements VideoSink {

    private final Context context;
    /**
     * Not volatile; checked at the start of each onFrame.
     */
    private boolean disposed = false;
    private BeautyFilter beautyFilter;
    /**
     * Sized lazily to match incoming frames; frameWidth and frameHeight record its current size.
     */
    private final GlTextureFrameBuffer frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    private int frameWidth;
    private int frameHeight;
    private QNBeautySetting beautySetting;
    //  判断是否需要修改美颜设置
    private volatile boolean beautyDirty = false;

    private final WaterMarkRenderer waterMarkRenderer = new WaterMarkRenderer();
    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    private final GlRectDrawer rectDrawer = new GlRectDrawer();
    private final YuvConverter yuvConverter = new YuvConverter();

    public VideoProcessor2(Context context) {
        this.context = context;
    }

    public void setWaterMark(QNVideoWaterMark waterMark) {
        waterMarkRenderer.setWaterMark(waterMark);
    }

    /**
     * The plain write of the setting comes before the volatile write of the flag, so the frame
     * thread that sees the flag also sees this setting.
     */
    public void setBeautySetting(final QNBeautySetting beautySetting) {
        Logger.d("RTCVideoProcessor", "setBeautySetting()");
        this.beautySetting = beautySetting;
        beautyDirty = true;
    }

    /**
     * A filter is built only when the built-in beauty library is available. release before init
     * clears any earlier filter state, flipping is enabled when OES is not supported, and
     * glGetError clears any pending GL error.
     */
    public void initialize() {
        if (SharedLibraryNameHelper.checkBeautyAvailable(true)) {
            Logger.i("RTCVideoProcessor", "using the built-in fb");
            beautyFilter = new BeautyFilter();
        }
        if (beautyFilter != null) {
            beautyFilter.release();
            beautyFilter.init(context.getApplicationContext(), AppUtils.getDataDir(context), 0);
            beautyFilter.setNeedFlip(!AppUtils.isOesSupported(context));
            GLES20.glGetError();
        }
    }

    /**
     * Zeroing the size fields makes the next processed frame resize the frame buffer and update
     * the filter size again.
     */
    public void release() {
        if (beautyFilter != null) {
            beautyFilter.release();
            // reset error
            GLES20.glGetError();
        }
        frameBuffer.release();
        waterMarkRenderer.release();
        yuvConverter.release();
        rectDrawer.release();
        frameDrawer.release();

        frameWidth = 0;
        frameHeight = 0;
    }

    /**
     * Idempotent, and it only sets the flag.
     */
    public void dispose() {
        Logger.d("RTCVideoProcessor", "dispose()");
        if (disposed) {
            return;
        }
        disposed = true;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (disposed) {
            return;
        }
        // Only texture frames are rewritten; all other buffer types reach later sinks untouched.
        if (videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            processFrame(videoFrame);
        }
    }

    @WorkerThread
    private void processFrame(VideoFrame videoFrame) {
        // Both branches follow the same order: resize on a size change, bind the frame buffer,
        // render, draw the watermark, flush, unbind and clear GL errors, then retarget the buffer.
        // When the frame buffer has no texture, the frame keeps its original texture.
        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();

        int width = textureBuffer.getWidth();
        int height = textureBuffer.getHeight();
        int oldTexture = textureBuffer.getTextureId();
        if (beautyFilter != null) {
            // The flag is cleared before applying, so a setting that arrives during the apply
            // marks it dirty again and is applied on the next frame.
            if (beautyDirty) {
                beautyDirty = false;
                applyBeautySetting(beautySetting);
            }

            // A change from 1280x720 to 720x1280 reallocates the frame buffer and tells the filter
            // the new size.
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);

                beautyFilter.updateSize(context.getApplicationContext(), frameWidth, frameHeight);
                Logger.d("RTCVideoProcessor", "texture for beauty " + frameBuffer.getTextureId());
            }

            int newTexture = frameBuffer.getTextureId();
            if (newTexture != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());

                // The filter reads the source texture and writes into the bound frame buffer's
                // texture.
                beautyFilter.processTexture(oldTexture, width, height, newTexture);
                if (waterMarkRenderer.isReady()) {
                    waterMarkRenderer.drawWaterMark(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(), videoFrame.getRotation(), textureBuffer.getTransformMatrix());
                }
                GLES20.glFlush();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // reset error
                GLES20.glGetError();

                // The incoming buffer is changed in place, so downstream sinks read the processed
                // RGB texture and not the original.
                textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                textureBuffer.setTextureId(newTexture);
            }
        } else {
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);
            }
            int newTexture = frameBuffer.getTextureId();
            if (newTexture != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());

                // Draw the source texture, OES or RGB, into the RGB frame buffer
                TextureBufferImpl textureBufferImpl =
                        new TextureBufferImpl(frameWidth, frameHeight,
                                textureBuffer.getType(),
                                textureBuffer.getTextureId(),
                                new Matrix(),
                                new Handler(Looper.myLooper()), yuvConverter, null);

                // An identity matrix and zero rotation make the drawer copy the texture as it is;
                // the frame keeps its own transform matrix for later consumers.
                frameDrawer.drawFrame(
                        new VideoFrame(textureBufferImpl, 0, videoFrame.getTimestampNs()),
                        rectDrawer);

                if (waterMarkRenderer.isReady()) {
                    waterMarkRenderer.drawWaterMark(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(), videoFrame.getRotation(), textureBuffer.getTransformMatrix());
                }
                GLES20.glFlush();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // reset error
                GLES20.glGetError();

                textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                textureBuffer.setTextureId(newTexture);
            }
        }
    }

    /**
     * A null or disabled setting sets all three values to 0. Otherwise whiten is capped at 1 and
     * then halved, and smooth is raised to at least 0.01: whiten 0.8 gives 0.4, whiten 1.5 gives
     * 0.5, and smooth 0 gives 0.01.
     */
    private void applyBeautySetting(QNBeautySetting beautySetting) {
        // 美颜调整
        float whitenning = 0;
        float redden = 0;
        float smooth = 0;
        if (beautySetting != null && beautySetting.isEnabled()) {
            whitenning = beautySetting.getWhiten();
            if (whitenning > 1) {
                whitenning = 1;
            }
            whitenning = whitenning / 2;
            redden = beautySetting.getRedden();
            smooth = beautySetting.getSmoothLevel();
            if (smooth < 0.01f) {
                smooth = 0.01f;
            }
        }

        beautyFilter.setWhiten(whitenning);
        beautyFilter.setRedden(redden);
        beautyFilter.setSmoothLevel(smooth);
    }

}
