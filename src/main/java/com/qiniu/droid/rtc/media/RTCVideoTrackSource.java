/*
 * Subclasses supply the capturer through createCapturer. This class starts and stops it, observes
 * it itself, and owns the SurfaceTextureHelper whose handler thread CaptureThreadHandler also
 * uses. The capturing flag makes a repeated start or stop return early. dispose tears down in a
 * fixed order: listener, capture, handler release on its own thread, then the helper.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.renderer.video.ProxyVideoSink;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.CalledByNative;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

/**
 * Base source. The capturer is created on the first startCapture and kept across stop and start.
 * Frames go to local sinks and, once a native handle is set, to the native track.
 */
public abstract class RTCVideoTrackSource implements CapturerObserver {

    private VideoCapturer capturer;
    private SurfaceTextureHelper surfaceHelper;

    /**
     * There is a single dispatcher, so addSink passes the sink to setTarget instead of adding it
     * to a list. setMirrorEnabled toggles that dispatcher's enabled flag.
     */
    private final ProxyVideoSink sinkDispatcher;
    protected CaptureThreadHandler captureHandler;
    protected QNVideoFrameListener frameListener;
    /**
     * Zero, the default, means no native track, and frames then reach only the sink dispatcher.
     */
    private long nativeHandle;

    private boolean capturing = false;

    RTCVideoTrackSource() {
        sinkDispatcher = new ProxyVideoSink();
    }

    public void addSink(VideoSink videoSink) {
        sinkDispatcher.setTarget(videoSink);
    }

    public void setMirrorEnabled(boolean mirrorEnabled) {
        this.sinkDispatcher.setEnabled(mirrorEnabled);
    }

    public void setNativeHandle(long handle) {
        this.nativeHandle = handle;
    }

    public void setFrameListener(QNVideoFrameListener listener) {
        this.sinkDispatcher.setFrameListener(listener);
    }

    /**
     * Called from the first startCapture and from the first startCapture after dispose. A null
     * return makes startCapture log an error and return.
     */
    abstract VideoCapturer createCapturer();

    public void startCapture(int width, int height, int frameRate) {
        Logger.debug("QRTCDroid", "startCapture");

        // A repeated start is ignored, so a new size or frame rate needs stopCapture first.
        if (capturing) {
            Logger.debug("QRTCDroid", "capturer has already started.");
            return;
        }

        if (capturer == null) {
            capturer = createCapturer();
            if (capturer != null) {
                // The helper's handler thread is passed to the capturer through initialize and
                // wrapped by CaptureThreadHandler, so all three share it.
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", QNRTCCore.getEglContext());
                capturer.initialize(surfaceHelper, QNRTCCore.getContext(), this);
                captureHandler = new CaptureThreadHandler(surfaceHelper.getHandler());
            }
        }

        if (capturer == null) {
            Logger.error("QRTCDroid", "Failed to create capture");
            return;
        }

        Logger.info("QRTCDroid", "startCapture [" + width + "x" + height + "@" + frameRate + "]");

        capturer.startCapture(width, height, frameRate);
        captureHandler.setFrameRate(frameRate);

        capturing = true;
    }

    public void stopCapture() {
        Logger.debug("QRTCDroid", "stopCapture");

        if (!this.capturing) {
            Logger.debug("QRTCDroid", "video capturer hasn't started.");
            return;
        }

        if (capturer != null) {
            try {
                capturer.stopCapture();
                // If stopCapture throws, capturing stays true. A later stopCapture retries, and
                // startCapture keeps returning early.
                this.capturing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.warn("QRTCDroid", "video capturer null.");
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        sinkDispatcher.onFrame(frame);

        // The native side picks crop, scale, timestamp and drop. applyFrameAdaptationParameters
        // returns null for a dropped frame, which is then skipped. The adapted frame is released
        // after the native call, while the incoming frame stays owned by the caller.
        if (nativeHandle != 0) {
            VideoProcessor.FrameAdaptationParameters parameters =
                nativeOnAdaptParameters(nativeHandle,
                    frame.getBuffer().getWidth(),
                    frame.getBuffer().getHeight(),
                    frame.getRotation(),
                    frame.getTimestampNs());

            VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(frame, parameters);

            if (adaptedFrame != null) {
                nativeOnFrameCaptured(nativeHandle, adaptedFrame.getRotation(), adaptedFrame.getTimestampNs(), adaptedFrame.getBuffer());
                adaptedFrame.release();
            }
        }
    }

    /**
     * Factory the native side uses to build the value that nativeOnAdaptParameters returns.
     */
    @CalledByNative
    static VideoProcessor.FrameAdaptationParameters createFrameAdaptationParameters(int cropX, int cropY, int cropWidth,
                                                                                    int cropHeight, int scaleWidth, int scaleHeight,
                                                                                    long timestamp, boolean drop) {
        return new VideoProcessor.FrameAdaptationParameters(cropX, cropY, cropWidth, cropHeight,
                scaleWidth, scaleHeight, timestamp, drop);
    }

    /**
     * captureHandler is released on the helper's thread, and this call waits until that has run
     * before the helper that owns the thread is disposed. Clearing capturer makes the next
     * startCapture build a new capturer and helper.
     */
    public void dispose() {
        this.setFrameListener(null);
        stopCapture();
        if (surfaceHelper != null) {
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceHelper.getHandler(), () -> {
                if (captureHandler != null) {
                    captureHandler.release();
                }
            });
        }
        if (surfaceHelper != null) {
            surfaceHelper.dispose();
            surfaceHelper = null;
        }
        capturer = null;
    }


    private static native VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(
            long track, int width, int height, int rotation, long timestamp);

    private static native void nativeOnFrameCaptured(
            long track, int rotation, long timestamp, VideoFrame.Buffer frame);
}
