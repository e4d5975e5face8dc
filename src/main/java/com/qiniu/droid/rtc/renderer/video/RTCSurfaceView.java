/*
 * Renders WebRTC video frames in a surface view and can run an optional beauty filter on them,
 * passing frames to local and remote video callbacks along the way. Frames flagged for callback go
 * only to the local preview callback as NV21 bytes and are never drawn. For texture frames, when a
 * beauty processor exists and beauty is enabled, onFrame posts the GL work to the render thread
 * and blocks until it finishes. That work replays the surface created and changed events once per
 * surface, filters the texture and writes the result back into the frame before the base class
 * draws it. mBeautyProcessorLock guards the processor, and the view's own monitor guards the two
 * callbacks.
 */
package com.qiniu.droid.rtc.renderer.video;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.qiniu.droid.beauty.BeautyProcessor;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNFourCC;
import com.qiniu.droid.rtc.QNLocalVideoCallback;
import com.qiniu.droid.rtc.QNRemoteVideoCallback;
import com.qiniu.droid.rtc.utils.SharedLibraryNameHelper;

import org.webrtc.Logging;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * 封装了一个 SurfaceViewRenderer 渲染视图。
 */
public class RTCSurfaceView extends SurfaceViewRenderer {
    private static final String TAG = "RTCSurfaceView";

    /**
     * False means onSurfaceCreated has not yet been delivered on the render thread for the current
     * surface; the surface lifecycle methods reset it and the first processed frame sets it.
     */
    protected boolean mOnSurfaceCreatedCalled;
    /**
     * Same pending-delivery flag as above, for onSurfaceChanged with the stored surface size.
     */
    protected boolean mOnSurfaceChangedCalled;
    /**
     * Last size reported by surfaceChanged, replayed on the render thread; e.g.
     * surfaceChanged(1080, 1920) leads the next processed frame to call onSurfaceChanged(1080,
     * 1920) once.
     */
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    private BeautyProcessor mBeautyProcessor;
    /**
     * Monitor for the handoff in onFrame: the render thread sets mWaitBeautyDone and notifies, and
     * the frame thread waits on it.
     */
    private Object mWaitBeautyDoneLock = new Object();
    private Object mBeautyProcessorLock = new Object();
    private boolean mWaitBeautyDone;
    /**
     * Beauty is on by default, but nothing is filtered until setBeauty creates a processor.
     */
    private boolean mBeautyEnabled = true;
    private QNBeautySetting mBeautySetting;

    private QNLocalVideoCallback mLocalVideoCallback;
    private QNRemoteVideoCallback mRemoteVideoCallback;

    public RTCSurfaceView(Context context) {
        super(context);
    }

    public RTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 获取美颜效果设置。
     * 需要在调用 {@link #setBeauty(QNBeautySetting)} 并且开启美颜功能后使用。
     *
     * @return 美颜效果设置
     */
    public QNBeautySetting getBeautySetting() {
        return mBeautySetting;
    }

    /**
     * 设置本地视频录制采集回调。
     *
     * @param callback 视频录制采集回调
     */
    public synchronized void setLocalVideoCallback(QNLocalVideoCallback callback) {
        mLocalVideoCallback = callback;
        Logging.i(TAG, "setLocalVideoCallback");
    }

    /**
     * 设置远端视频解码后的数据回调
     *
     * @param callback 远端视频回调
     */
    public synchronized void setRemoteVideoCallback(QNRemoteVideoCallback callback) {
        mRemoteVideoCallback = callback;
        Logging.i(TAG, "setRemoteVideoCallback");
    }

    /**
     * 开启美颜功能。
     *
     * @param beautySetting 美颜效果设置
     */
    public void setBeauty(QNBeautySetting beautySetting) {
        mBeautySetting = beautySetting;
        // If this check fails, the setting is still stored for getBeautySetting, but no processor
        // is created, so onFrame skips filtering.
        if (SharedLibraryNameHelper.checkBeautyAvailable(true)) {
            if (mBeautyProcessor == null) {
                mBeautyProcessor = new BeautyProcessor(getContext().getApplicationContext(), beautySetting);
            } else {
                // An existing processor is reused and only its setting changes, so the lazy GL
                // setup already done for it is kept.
                mBeautyProcessor.setBeautySetting(beautySetting);
            }
        }
    }

    /**
     * 设置是否开启美颜功能。
     * 如需使用该方法，需要先调用 {@link #setBeauty(QNBeautySetting)} 并传入美颜效果属性。
     *
     * @param enable 是否开启美颜功能
     */
    public void setBeautyEnabled(boolean enable) {
        mBeautyEnabled = enable;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        if (mBeautyEnabled) {
            // surfaceDestroyed nulls the processor, so a recreated surface gets a new one here,
            // built from the last stored setting.
            setBeauty(mBeautySetting);
        }
        // Forces the next processed frame to deliver onSurfaceCreated again for the new surface.
        mOnSurfaceCreatedCalled = false;
        Logging.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        // Forces the new size to be delivered on the next processed frame.
        mOnSurfaceChangedCalled = false;
        Logging.i(TAG, "surfaceChanged: w = " + w + ", h = " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The processor is released under the same lock the render-thread task holds while using
        // it, so it is not freed mid-use; afterwards the task's null checks skip filtering.
        synchronized (mBeautyProcessorLock) {
            if (mBeautyProcessor != null) {
                mBeautyProcessor.release();
                mBeautyProcessor = null;
            }
        }
        synchronized (this) {
            if (mLocalVideoCallback != null) {
                mLocalVideoCallback.onSurfaceDestroyed();
            }
            if (mRemoteVideoCallback != null) {
                mRemoteVideoCallback.onSurfaceDestroyed();
            }
        }
        // The processor and callbacks are torn down before the base class releases its rendering
        // surface.
        super.surfaceDestroyed(holder);
        // Resetting both flags makes a later surface replay both events from scratch.
        mOnSurfaceCreatedCalled = false;
        mOnSurfaceChangedCalled = false;
        Logging.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void onFrame(final VideoFrame frame) {
        // Callback frames are expected to hold an NV21Buffer, and the cast throws otherwise; they
        // are not passed to the renderer or the remote callback.
        if (frame.isForCallback()) {
            if (mLocalVideoCallback != null) {
                NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
                mLocalVideoCallback.onPreviewFrame(buffer.getData(),
                        buffer.getWidth(),
                        buffer.getHeight(),
                        frame.getRotation(),
                        QNFourCC.FOURCC_NV21,
                        frame.getTimestampNs());
            }
        } else {
            // Only GL texture buffers can be filtered; other buffer types go straight to the
            // remote callback and the renderer.
            final boolean shouldProcess = frame.getBuffer() instanceof VideoFrame.TextureBuffer;
            if (mBeautyProcessor != null && mBeautyEnabled && shouldProcess) {
                // The GL calls must run on the renderer's thread, where its EGL context is
                // current.
                postToRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mOnSurfaceCreatedCalled) {
                            mOnSurfaceCreatedCalled = true;
                            synchronized (mBeautyProcessorLock) {
                                if (mBeautyProcessor != null) {
                                    mBeautyProcessor.onSurfaceCreated();
                                    // Reads and clears any GL error flag left by the processor so
                                    // it is not reported by later GL error checks.
                                    GLES20.glGetError();
                                }
                            }
                            synchronized (RTCSurfaceView.this) {
                                if (mLocalVideoCallback != null) {
                                    mLocalVideoCallback.onSurfaceCreated();
                                }
                            }
                        }
                        if (!mOnSurfaceChangedCalled) {
                            mOnSurfaceChangedCalled = true;
                            synchronized (mBeautyProcessorLock) {
                                if (mBeautyProcessor != null) {
                                    mBeautyProcessor.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
                                    GLES20.glGetError();
                                }
                            }
                            synchronized (RTCSurfaceView.this) {
                                if (mLocalVideoCallback != null) {
                                    mLocalVideoCallback.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
                                }
                            }
                        }
                        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                        int w = textureBuffer.getWidth();
                        int h = textureBuffer.getHeight();
                        int textureId = textureBuffer.getTextureId();
                        long timestampNs = frame.getTimestampNs();
                        // Defaults to the input texture, so if the processor was released after
                        // the check in onFrame the frame passes through unfiltered.
                        int textureIdOut = textureId;
                        VideoFrame.TextureBuffer.Type type = textureBuffer.getType();
                        synchronized (mBeautyProcessorLock) {
                            if (mBeautyProcessor != null) {
                                textureIdOut = mBeautyProcessor.processTexture(textureId, w, h);
                                // Restores the default framebuffer so later drawing does not go to
                                // a framebuffer that filtering left bound.
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                GLES20.glGetError();
                                // The filtered output is sampled as an ordinary RGB texture
                                // instead of the input's type.
                                type = VideoFrame.TextureBuffer.Type.RGB;
                            }
                        }
                        synchronized (RTCSurfaceView.this) {
                            if (mLocalVideoCallback != null) {
                                // The local callback may return a different texture, which then
                                // replaces the one that gets drawn.
                                textureIdOut = mLocalVideoCallback.onRenderingFrame(textureIdOut, w, h, type, timestampNs);
                            }
                        }
                        // Mutating the frame's buffer in place is what makes super.onFrame draw
                        // the processed texture.
                        textureBuffer.setTextureId(textureIdOut);
                        textureBuffer.setType(type);
                        synchronized (mWaitBeautyDoneLock) {
                            mWaitBeautyDone = true;
                            mWaitBeautyDoneLock.notify();
                        }
                    }
                });
                // Block until the render thread has processed this frame
                synchronized (mWaitBeautyDoneLock) {
                    try {
                        // Looping on the flag guards against spurious wakeups and against the task
                        // finishing before this thread starts waiting.
                        while (!mWaitBeautyDone) {
                            mWaitBeautyDoneLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared so the next frame waits for its own task.
                    mWaitBeautyDone = false;
                }
            }
            // The remote callback sees the frame after any filtering, just before it is drawn.
            if (mRemoteVideoCallback != null) {
                mRemoteVideoCallback.onRenderingFrame(frame);
            }
            super.onFrame(frame);
        }
    }
}
