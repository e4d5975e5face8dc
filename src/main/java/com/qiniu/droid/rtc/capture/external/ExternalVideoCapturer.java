/*
 * Adapts pushed frames to WebRTC's VideoCapturer contract. initialize stores the observer,
 * startCapture opens a gate, and deliverFrame forwards a frame only while that gate is open. The
 * started flag is volatile because frames may be pushed from a different thread than the one that
 * starts and stops capture.
 */
package com.qiniu.droid.rtc.capture.external;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Capturer for frames the app pushes itself. Frames handed to deliverFrame reach the observer
 * only between startCapture and stopCapture; their size is whatever the app pushes.
 */
public class ExternalVideoCapturer implements VideoCapturer {
    private CapturerObserver capturerObserver;
    private volatile boolean started;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        started = true;
        // Start always reports success, since there is no device that could fail.
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() {
        // Returning early means a second stop, or a dispose after stop, never signals
        // onCapturerStopped twice.
        if (!started) {
            return;
        }
        started = false;
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // The app decides the size of the frames it pushes.
    }

    @Override
    public void dispose() {
        stopCapture();
        capturerObserver = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void deliverFrame(VideoFrame frame) {
        // The field is read into a local once, so a concurrent dispose cannot null it between the
        // check and the call.
        CapturerObserver observer = capturerObserver;
        if (started && observer != null) {
            observer.onFrameCaptured(frame);
        }
    }
}
