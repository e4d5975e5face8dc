/*
 * Drives a local camera video track. openCamera builds a VideoProcessor2, stores the capture
 * config, hands the camera facing and processor to a CameraVideoTrackSource, then starts capture.
 * One source object serves as both the capturer and the inherited videoSource, so rendering, frame
 * listeners and disposal in the base class act on the camera source. Most public control methods
 * first record an APIFired platform event, often with a JSON payload, and then delegate to the
 * capturer, while beauty and watermark settings go to the processor. openCamera must run before
 * startCapture, setBeauty or pushImage(null), since those read trackConfig or processor.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.VideoProcessor2;
import com.qiniu.droid.rtc.media.CameraVideoTrackSource;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {
    /**
     * Set by openCamera and read on each startCapture for width, height and frame rate.
     */
    private QNCameraVideoTrackConfig trackConfig;
    private CameraVideoTrackSource capturer;
    /**
     * Created in openCamera and disposed in destroy; it receives the beauty and watermark
     * settings.
     */
    private VideoProcessor2 processor;
    /**
     * Last beauty state reported as a platform event, so setBeauty records an event only when the
     * enabled flag changes.
     */
    private boolean beautyEnabled;

    @CalledByNative
    public CameraVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        // Assigning both fields to one instance lets the base class's play, setVideoFrameListener
        // and destroy reach the same camera source this class controls.
        videoSource = capturer = new CameraVideoTrackSource();
    }

    public void openCamera(QNCameraVideoTrackConfig config) {
        // The processor starts with a null beauty setting, which matches beautyEnabled's default
        // of false.
        processor = new VideoProcessor2(QNRTCCore.getContext());
        processor.setBeautySetting(null);

        trackConfig = config;

        // The capturer gets its facing and processor before startCapture sizes it from
        // trackConfig.
        capturer.configure(config.getCameraFacing(), processor);
        startCapture();
    }

    @Override
    public void startCapture() {
        Logger.info("QRTCDroid", "startCameraCapture");
        if (capturer != null) {
            // Passing null to the source's pushImage here is the step the public pushImage(null)
            // relies on when it calls startCapture.
            capturer.pushImage(null);
            capturer.startCapture(trackConfig.getVideoCaptureConfig().getWidth(),
                    trackConfig.getVideoCaptureConfig().getHeight(),
                    trackConfig.getVideoCaptureConfig().getFrameRate());
        }
        // The Java capturer has already started even without a native track; only the native start
        // is skipped and logged.
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }
        nativeStartCapture(getNativeTrack());
    }

    @Override
    public void stopCapture() {
        Logger.info("QRTCDroid", "stopCameraCapture");
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.StopCapture)
        );
        // Only the Java capturer is stopped; unlike startCapture there is no native call and no
        // hasNativeTrack check.
        capturer.stopCapture();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback resultCallback) {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SwitchCamera)
        );
        capturer.switchCamera(resultCallback);
    }

    @Override
    public boolean turnLightOn() {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.TurnLightOn)
        );
        // The capturer's result is returned as is.
        return capturer.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.TurnLightOff)
        );
        return capturer.turnLightOff();
    }

    @Override
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        // The tap point and view size are logged as JSON, for example
        // {"x":120.0,"y":300.0,"viewWidth":1080,"viewHeight":1920}, then passed unchanged to the
        // capturer.
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "x", x);
        JsonUtils.put(jsonObject, "y", y);
        JsonUtils.put(jsonObject, "viewWidth", viewWidth);
        JsonUtils.put(jsonObject, "viewHeight", viewHeight);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetManualFocus, jsonObject.toString())
        );
        capturer.manualFocus(x, y, viewWidth, viewHeight);
    }

    @Override
    public void setExposureCompensation(int value) {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetExposureCompensation, true)
        );
        capturer.setExposureCompensation(value);
    }

    @Override
    public int getMaxExposureCompensation() {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetMaxExposureCompensation)
        );
        return capturer.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetMinExposureCompensation)
        );
        return capturer.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float value) {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetZoom, true)
        );
        capturer.setZoom(value);
    }

    @Override
    public List<Float> getZooms() {
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.GetSupportZooms)
        );
        return capturer.getZooms();
    }

    @Override
    public void setMirror(boolean isMirror) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "mirror", isMirror);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetMirror, jsonObject.toString())
        );
        capturer.setMirror(isMirror);
    }

    @Override
    public void setPreviewEnabled(boolean enable) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "enabled", enable);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetPreviewEnabled, jsonObject.toString())
        );
        // The flag is recorded under "enabled" and handed to the capturer's setMirrorEnabled.
        capturer.setMirrorEnabled(enable);
    }

    @Override
    public void setBeauty(QNBeautySetting beauty) {
        // report a change of the beauty state; a null setting only reports it as disabled
        if (beauty == null) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "enabled", false);
            QNRTCNative.recordPlatformEvent(
                    PlatformEvent.PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetBeauty, jsonObject.toString())
            );
            beautyEnabled = false;
            return;
        } else if (beautyEnabled != beauty.isEnabled()) {
            // Reached only when the enabled flag differs from the last report. With beautyEnabled
            // false, calling setBeauty twice with an enabled setting records one event, and the
            // second call goes straight to the processor.
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "enabled", beauty.isEnabled());
            // Strength values are logged only when enabling; a disabling event carries just
            // "enabled": false.
            if (beauty.isEnabled()) {
                JsonUtils.put(jsonObject, "whiten", beauty.getWhiten());
                JsonUtils.put(jsonObject, "redden", beauty.getRedden());
                JsonUtils.put(jsonObject, "smooth_level", beauty.getSmoothLevel());
            }
            QNRTCNative.recordPlatformEvent(
                    PlatformEvent.PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.SetBeauty, jsonObject.toString())
            );
            beautyEnabled = beauty.isEnabled();
        }

        // Every non-null setting reaches the processor whether or not an event was recorded, so
        // new strengths with an unchanged enabled flag still apply.
        processor.setBeautySetting(beauty);
    }
    @Override
    public void setWaterMark(QNVideoWaterMark watermark) {
        JSONObject jsonObject = new JSONObject();
        // use_watermark records whether a watermark is given; geometry and alpha are added only
        // when it is non-null.
        JsonUtils.put(jsonObject, "use_watermark", watermark != null);
        if (watermark != null) {
            JsonUtils.put(jsonObject, "x", watermark.getX());
            JsonUtils.put(jsonObject, "y", watermark.getY());
            JsonUtils.put(jsonObject, "width", watermark.getWidth());
            JsonUtils.put(jsonObject, "height", watermark.getHeight());
            JsonUtils.put(jsonObject, "alpha", watermark.getAlpha());
        }
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetWaterMark,jsonObject.toString())
        );
        // Before openCamera there is no processor, so the watermark is recorded but not applied.
        if(processor != null) {
            processor.setWaterMark(watermark);
        }
    }

    @Override
    public void pushImage(QNImage image) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "is_push_image", image != null);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.PushImage, jsonObject.toString())
        );
        // A non-null image stops camera capture before the image is handed to the capturer. Null
        // restarts capture, which itself pushes null, and then null is passed once more.
        if (image != null) {
            stopCapture();
        } else {
            startCapture();
        }
        capturer.pushImage(image);
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new EventAPIFired(EventAPIFired.API.SetCameraEventListener, jsonObject.toString())
        );
        // The listener is forwarded as is, null included; only its presence is logged.
        this.capturer.setCameraEventListener(listener);
    }

    @Override
    public void destroy() {
        // The base destroy detaches and disposes the shared camera source before the processor it
        // was configured with is disposed.
        super.destroy();
        if (processor != null) {
            processor.dispose();
        }
    }

    /**
     * Starts capture on the native track behind the handle; called only after hasNativeTrack
     * succeeds.
     */
    private static native void nativeStartCapture(long payload);
}
