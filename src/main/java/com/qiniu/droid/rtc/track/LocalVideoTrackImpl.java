/*
 * Base for local video tracks built around an RTCVideoTrackSource that a subclass assigns;
 * CameraVideoTrackImpl does so in its constructor. play initialises a surface or texture view with
 * the shared EGL context and attaches it as the source's sink. Frame listeners and the native
 * frame observer go to the source, while SEI and encoder settings go to the native track only when
 * one exists. destroy detaches the sink and disposes the source before the base teardown.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {

    /**
     * Never assigned here; each method that touches it needs a subclass to have set it.
     */
    protected RTCVideoTrackSource videoSource;

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void play(QNRenderView renderView) {
        // A null view hands null to addSink, the same call destroy makes, and skips registration
        // and the Play event.
        if (renderView == null) {
            videoSource.addSink(null);
            return;
        }
        VideoSink videoSink = null;
        // Only surface and texture views are initialised and used as sinks; any other QNRenderView
        // is still registered with QNRTCCore but attaches a null sink.
        if (renderView instanceof QNSurfaceView) {
            QNSurfaceView surfaceView = (QNSurfaceView) renderView;
            surfaceView.init(QNRTCCore.getEglContext(), null);
            videoSink = surfaceView;
        } else if (renderView instanceof QNTextureView) {
            QNTextureView textureView = (QNTextureView) renderView;
            textureView.init(QNRTCCore.getEglContext(), null);
            videoSink = textureView;
        }

        QNRTCCore.addRenderView(renderView);
        videoSource.addSink(videoSink);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play)
        );
    }

    @CalledByNative
    public void setNativeFrameObserver(long nativeFrameObserver) {
        // Native code passes its observer handle, which is stored on the source.
        videoSource.setNativeHandle(nativeFrameObserver);
    }

    @Override
    public void sendSEI(String sei, int repeatCount) {
        // Forwards with a null uuid; this string form reports no result.
        sendSEI(sei, null, repeatCount);
    }

    @Override
    public void sendSEI(String sei, byte[] uuid, int repeatCount) {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }
        nativeSendSEI(getNativeTrack(), sei, uuid, repeatCount);
    }

    @Override
    public int sendSEI(byte[] sei, int repeatCount) {
        // Forwards with a null uuid and returns the result code of the byte form.
        return sendSEI(sei, null, repeatCount);
    }

    @Override
    public int sendSEI(byte[] sei, byte[] uuid, int repeatCount) {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            // error code for an unavailable native track
            return 10053;
        }
        return nativeSendSEI2(getNativeTrack(), sei, uuid, repeatCount);
    }

    @Override
    public void setVideoEncoderConfig(QNVideoEncoderConfig config) {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }
        nativeSetVideoEncoderConfig(getNativeTrack(), config);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // The listener is set on the source before the event records whether it is non-null.
        videoSource.setFrameListener(listener);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVideoFrameListener, jsonObject.toString())
        );
    }

    @Override
    public void destroy() {
        // The sink is detached before the source is disposed, and then the base teardown runs.
        videoSource.addSink(null);
        videoSource.dispose();

        super.destroy();
    }

    private static native void nativeSendSEI(long track, String sei, byte[] uuid, int repeatCount);

    private static native int nativeSendSEI2(long track, byte[] sei, byte[] uuid, int repeatCount);

    private static native void nativeSetVideoEncoderConfig(long track, QNVideoEncoderConfig config);
}
