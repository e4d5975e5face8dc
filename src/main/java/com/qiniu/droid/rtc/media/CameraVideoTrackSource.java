/*
 * Adapts a WebRTC camera into a track source. The nested capturer picks a device by facing and
 * opens it on the first startCapture, and this source acts as both its event handler and its frame
 * observer. Each frame may pass to the capture-thread handler, the VideoProcessor2 and the app's
 * frame listener, which can swap the texture, before the base class sends it on. Camera controls
 * forward to the nested capturer and do nothing, or return 0, false or null, until the camera has
 * been created. Listener fields are read and written under lock, so a setter waits until any
 * callback running on the old listener returns.
 */
package com.qiniu.droid.rtc.media;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.stats.ProcessingTimer;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.VideoProcessor2;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class CameraVideoTrackSource extends RTCVideoTrackSource implements CaptureThreadHandler.CaptureSessionListener, CameraVideoCapturer.CameraEventsHandler {

    /**
     * Wraps the WebRTC CameraVideoCapturer so the device is chosen and opened only when
     * startCapture runs, not in initialize; until then each call is a no-op or returns a default.
     */
    private static class CameraCapturer implements VideoCapturer {

        private CameraVideoCapturer cameraCapturer;

        private QNCameraFacing facing;
        /**
         * Number of cameras seen by the last enumeration. It stays 0 until startCapture has
         * enumerated, so switchCamera refuses to switch before then.
         */
        private int deviceCount;

        private SurfaceTextureHelper surfaceHelper;
        private CameraVideoCapturer.CameraEventsHandler eventsHandler;
        private CapturerObserver observer;

        public CameraCapturer(QNCameraFacing facing,
                              CameraVideoCapturer.CameraEventsHandler eventsHandler,
                              CapturerObserver obs) {
            this.facing = facing;
            this.eventsHandler = eventsHandler;
            this.observer = obs;
        }

        /**
         * Creates the camera at most once, and later calls keep it. The Camera2 check only feeds
         * the log line; the enumerator built is always Camera1, with preview callbacks enabled.
         */
        private void createCameraCapturer() {
            if (cameraCapturer != null) {
                return;
            }

            Logger.info("VideoTrackCamera", "Creating capture is camera2 supported: " + isCamera2Supported());
            Camera1Enumerator enumerator = new Camera1Enumerator(true);
            enumerator.setNeedPreviewCallback(true);
            cameraCapturer = findCameraCapturer(enumerator);
        }

        private boolean isCamera2Supported() {
            return Camera2Enumerator.isSupported(QNRTCCore.getContext());
        }

        /**
         * Sets deviceCount before anything else, then returns the first device that matches facing
         * and for which the enumerator yields a capturer. Returns null when there are no cameras
         * or none matches.
         */
        private CameraVideoCapturer findCameraCapturer(CameraEnumerator enumerator) {
            final String[] deviceNames = enumerator.getDeviceNames();
            deviceCount = deviceNames.length;
            if (deviceCount == 0) {
                Logger.error("VideoTrackCamera", "Error: no camera!");
                return null;
            }
            Logger.debug("VideoTrackCamera", "Looking for cameras.");
            for (String deviceName : deviceNames) {
                if (matchesFacing(enumerator, deviceName)) {
                    Logger.info("VideoTrackCamera", "Creating camera capturer.");
                    final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            return null;
        }

        /**
         * Any facing other than FRONT, including null, selects devices that are not front-facing.
         * With one front and one back camera and facing FRONT, only the front one matches.
         */
        private boolean matchesFacing(CameraEnumerator enumerator, String deviceName) {
            // With a single camera, use it regardless of facing
            if (deviceCount == 1) {
                return true;
            }

            if (facing == QNCameraFacing.FRONT) {
                return enumerator.isFrontFacing(deviceName);
            } else {
                return !enumerator.isFrontFacing(deviceName);
            }
        }

        /**
         * Only the helper is kept. The observer passed here is not stored, because frames reach
         * the outer source through the observer given to the constructor.
         */
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                               Context applicationContext,
                               CapturerObserver capturerObserver) {
            Logger.debug("VideoTrackCamera", "initialize() inner");
            this.surfaceHelper = surfaceTextureHelper;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logger.debug("VideoTrackCamera", "startCapture() inner");

            createCameraCapturer();

            if (cameraCapturer != null) {
                // Frames and start and stop events reach the outer source through
                // setCaptureListener. The observer given to initialize below has empty methods, so
                // it delivers nothing.
                cameraCapturer.setCaptureListener(observer);
                cameraCapturer.initialize(surfaceHelper, QNRTCCore.getContext(), new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean success) {

                    }

                    @Override
                    public void onCapturerStopped() {

                    }

                    @Override
                    public void onFrameCaptured(VideoFrame videoFrame) {

                    }

                    @Override
                    public void onCapturerStoppedInCapturerThread() {

                    }
                });
                cameraCapturer.startCapture(width, height, framerate);
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (cameraCapturer != null) {
                cameraCapturer.stopCapture();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            if (cameraCapturer != null) {
                cameraCapturer.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public void dispose() {
            if (cameraCapturer != null) {
                cameraCapturer.dispose();
            }
        }

        @Override
        public boolean isScreencast() {
            return cameraCapturer != null && cameraCapturer.isScreencast();
        }

        boolean turnLight(boolean on) {
            return cameraCapturer != null && cameraCapturer.turnLight(on);
        }

        void manualFocus(float xPercent, float yPercent, int viewWidth, int viewHeight) {
            if (cameraCapturer != null) {
                cameraCapturer.manualFocus(xPercent, yPercent, viewWidth, viewHeight);
            }
        }

        void setExposureCompensation(int exposureValue) {
            if (cameraCapturer != null) {
                cameraCapturer.setExposureCompensation(exposureValue);
            }
        }

        public int getMaxExposureCompensation() {
            if (cameraCapturer != null) {
                return cameraCapturer.getMaxExposureCompensation();
            }
            return 0;
        }

        public int getMinExposureCompensation() {
            if (cameraCapturer != null) {
                return cameraCapturer.getMinExposureCompensation();
            }
            return 0;
        }

        public void setZoom(int value) {
            if (cameraCapturer != null) {
                cameraCapturer.setZoom(value);
            }
        }

        public List<Integer> getZoomRatios() {
            if (cameraCapturer != null) {
                return cameraCapturer.getZoomRatios();
            }
            return null;
        }

        public void setMirror(boolean mirror) {
            if (cameraCapturer != null) {
                cameraCapturer.setMirror(mirror);
            }
        }

        /**
         * With fewer than two cameras enumerated, it returns without calling the handler, so the
         * caller's switch callback never fires in that case.
         */
        public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
            if (deviceCount < 2) {
                Logger.error("VideoTrackCamera", "Failed to switch camera. The number of camera is less than 2");
                return;
            }
            if (cameraCapturer != null) {
                cameraCapturer.switchCamera(handler);
            }
        }
    }

    /**
     * Built by createCapturer on the first startCapture and kept afterwards. It is null before
     * that, which each control method below checks.
     */
    private CameraCapturer cameraCapturer;
    /**
     * Remembered so onCapturerStarted can re-apply it, because setMirror before the camera exists
     * only stores the flag.
     */
    private boolean mirror = false;
    private QNCameraFacing facing;

    private final Object lock = new Object();
    private QNCameraEventListener cameraEventListener;
    private ProcessingTimer timer;
    /**
     * Zoom factors from the last getZooms call, in the order of the camera's zoom ratios. setZoom
     * maps a factor back to its index in this list.
     */
    private List<Float> zoomValues;

    private VideoProcessor2 videoProcessor;

    /**
     * Must run before the first startCapture. facing is read only when createCapturer builds the
     * nested capturer, so later changes have no effect on it.
     */
    public void configure(QNCameraFacing facing, VideoProcessor2 videoProcessor) {
        this.facing = facing;
        this.videoProcessor = videoProcessor;
    }

    @Override
    VideoCapturer createCapturer() {
        if (cameraCapturer != null) {
            return cameraCapturer;
        }

        // This source serves as both the camera events handler and the capturer observer of the
        // nested capturer.
        cameraCapturer = new CameraCapturer(facing, this, this);

        return cameraCapturer;
    }

    /**
     * Does nothing until startCapture has created captureHandler.
     */
    public void pushImage(QNImage image) {
        if (captureHandler != null) {
            captureHandler.pushImage(image);
        }
    }

    /**
     * Overrides the base so frames reach the listener from onFrameCaptured here rather than
     * through the sink dispatcher. The base dispose calls this with null, which clears the
     * listener.
     */
    @Override
    public void setFrameListener(QNVideoFrameListener listener) {
        synchronized (lock) {
            this.frameListener = listener;
        }
    }

    /**
     * The base clears the listener and stops capture before the camera itself is disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (cameraCapturer == null) {
            return;
        }
        cameraCapturer.dispose();
    }

    public boolean turnLightOn() {
        if (cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "turnLightOn Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(true);
    }

    public boolean turnLightOff() {
        if (cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "turnLightOff Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(false);
    }

    public void manualFocus(float xPercent, float yPercent, int width, int height) {
        if (cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "manualFocus Error: video capture is null");
            return;
        }
        cameraCapturer.manualFocus(xPercent, yPercent, width, height);
    }

    public void setExposureCompensation(int exposureValue) {
        if (cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "setExposureCompensation error: video capture is null");
            return;
        }
        cameraCapturer.setExposureCompensation(exposureValue);
    }

    public int getMaxExposureCompensation() {
        if (cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        if (cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMinExposureCompensation();
    }

    /**
     * Looks the factor up with exact float equality, so the value must be one returned by
     * getZooms. For ratios 100, 150 and 200, getZooms gives 1.0, 1.5 and 2.0; setZoom(1.5f)
     * selects index 1, while setZoom(1.4f) only logs a warning.
     */
    public void setZoom(float value) {
        if (cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "setZoom error: video capture is null");
            return;
        }
        if (zoomValues != null) {
            int index = zoomValues.indexOf(value);
            if (index >= 0) {
                cameraCapturer.setZoom(index);
            } else {
                Logger.warn("VideoTrackCamera", "setZoom failed, invalid value.");
            }
        } else {
            Logger.warn("VideoTrackCamera", "setZoom failed, must call getZooms first.");
        }
    }

    public List<Float> getZooms() {
        if (cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getZooms error: video capture is null");
            return null;
        }
        // Ratios arrive as integers in hundredths, so 150 becomes 1.5. The list is rebuilt on
        // every call and set to null when the camera gives none.
        List<Integer> zoomRatios = cameraCapturer.getZoomRatios();
        if (zoomRatios != null) {
            zoomValues = new ArrayList<>(zoomRatios.size());
            for (Integer zoomRatio : zoomRatios) {
                zoomValues.add(zoomRatio.intValue() / 100.0f);
            }
        } else {
            zoomValues = null;
        }
        Logger.info("VideoTrackCamera", "get zoom values: " + zoomValues);
        return zoomValues;
    }

    public void setCameraEventListener(QNCameraEventListener listener) {
        Logger.debug("VideoTrackCamera", "setCameraVideoCallback()");
        synchronized (lock) {
            this.cameraEventListener = listener;
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;

        if (cameraCapturer == null) {
            return;
        }
        cameraCapturer.setMirror(mirror);
    }

    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        if (cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "Failed to switch camera. video capture is null");
            return;
        }
        Logger.info("VideoTrackCamera", "Switch camera");

        // On success a device-change event labelled Front or Back is recorded before the optional
        // callback runs. Errors are reported with code 23001, the same code onCameraError uses.
        cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                QNRTCNative.recordPlatformEvent(
                        PlatformEvent.PlatformEventType.DeviceChanged,
                        new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.CAMERA, isFrontCamera ? "Front" : "Back")
                );

                if (callback != null) {
                    callback.onSwitched(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23001, errorDescription));
                if (callback != null) {
                    callback.onError(errorDescription);
                }
            }
        });
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logger.debug("VideoTrackCamera", "onCapturerStarted()");

        // captureHandler is non-null here because the base startCapture creates it before it
        // starts the capturer. Registering this source lets the handler call forwardFrame.
        captureHandler.setSessionListener(this);

        // The processor is initialized only when the start succeeded; it pairs with the release in
        // onCapturerStoppedInCapturerThread.
        if (success && videoProcessor != null) {
            videoProcessor.initialize();
        }

        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStarted();
            }
        }

        // Re-applies the stored mirror flag now that the camera exists.
        setMirror(mirror);
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        Logger.debug("VideoTrackCamera", "onCapturerStoppedInCapturerThread()");

        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStopped();
            }
        }

        // Released after the listener has been told that capture stopped.
        if (videoProcessor != null) {
            videoProcessor.release();
        }
    }

    @Override
    public void onCapturerStopped() {
        Logger.debug("VideoTrackCamera", "onCapturerStopped()");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Only texture frames go to the capture-thread handler; NV21 callback frames skip it.
        if (captureHandler != null && frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            captureHandler.pushFrame(frame);
        }

        // The processor sees every frame, callback frames included, before the app listener does.
        if (videoProcessor != null) {
            videoProcessor.onFrame(frame);
        }

        synchronized (lock) {
            if (frameListener != null) {
                // Created lazily on the first frame that arrives while a listener is set, then
                // kept.
                if (timer == null) {
                    timer = new ProcessingTimer();
                }

                // Callback frames carry an NV21 buffer. All other frames are cast to
                // TextureBuffer, so a non-callback frame with any other buffer type throws here.
                if (frame.isForCallback()) {
                    NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
                    long startTime = System.currentTimeMillis();
                    frameListener.onYUVFrameAvailable(buffer.getData(),
                            QNVideoFrameType.YUV_NV21,
                            buffer.getWidth(),
                            buffer.getHeight(),
                            frame.getRotation(),
                            frame.getTimestampNs());
                    timer.recordYuvTime(System.currentTimeMillis() - startTime);
                } else {
                    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();

                    // The listener works on a float[] copy of the matrix. It may change the matrix
                    // and return a different texture id, and both are written back into the buffer
                    // below, so sinks and the native track see the processed texture.
                    float[] transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.getTransformMatrix());

                    long startTime = System.currentTimeMillis();

                    int id = frameListener.onTextureFrameAvailable(buffer.getTextureId(),
                            QNVideoFrameType.TEXTURE_RGB,
                            buffer.getWidth(),
                            buffer.getHeight(),
                            frame.getRotation(),
                            frame.getTimestampNs(),
                            transformMatrix);

                    timer.recordTextureTime(System.currentTimeMillis() - startTime);

                    buffer.getTransformMatrix().set(RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix));
                    buffer.setTextureId(id);
                }

                // The sum is reported only when neither time is Long.MAX_VALUE, and the timer is
                // then reset.
                if (timer.yuvTime() != Long.MAX_VALUE && timer.textureTime() != Long.MAX_VALUE) {
                    QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.VideoProcessingTime,
                            timer.yuvTime() + timer.textureTime());
                    timer.reset();
                }
            }
        }

        // Callback frames stop here; only texture frames go on to local sinks and the native
        // track.
        if (!frame.isForCallback()) {
            super.onFrameCaptured(frame);
        }
    }

    @Override
    public void onCameraError(String errorDescription) {
        // A camera error is reported both to native and to the listener with code 23001; a
        // disconnection uses 23002.
        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23001, errorDescription));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23001, errorDescription);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23002, "camera error evicted"));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23002, "camera error evicted");
            }
        }
    }

    @Override
    public void onCameraFreezed(String errorDescription) {

    }

    @Override
    public void onCameraOpening(String cameraName) {

    }

    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> frameRates) {
        // The listener's returned array is passed back to the camera unchanged; without a listener
        // the result is null.
        synchronized (lock) {
            if (cameraEventListener != null) {
                return cameraEventListener.onCameraOpened(sizes, frameRates);
            }
        }
        return null;
    }

    @Override
    public void onFirstFrameAvailable(Size frameSize) {

    }

    @Override
    public void onCameraClosed() {

    }

    /**
     * Called through captureHandler. It hands the frame straight to the base, skipping the
     * processor and the app listener.
     */
    @Override
    public void forwardFrame(VideoFrame frame) {
        super.onFrameCaptured(frame);
    }
}
