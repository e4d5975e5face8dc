/*
 * Passes each WebRTC frame to a replaceable target sink and, when a frame listener is set, first
 * hands that listener an NV21 copy. onFrame, setTarget, setFrameListener and reset synchronize on
 * the instance, so swapping or clearing the target or listener never interleaves with a delivery.
 */
package com.qiniu.droid.rtc.renderer.video;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ProxyVideoSink implements VideoSink {
    private VideoSink target;
    private QNVideoFrameListener frameListener;
    private boolean enabled = true;
    private NV21FrameConverter frameConverter;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // The listener gets every frame even when the sink is disabled or has no target; enabled
        // only gates the target.
        if (frameListener != null) {
            deliverFrame(frame);
        }

        if (target == null) {
            return;
        }

        if (enabled) {
            target.onFrame(frame);
        }
    }

    synchronized public void setFrameListener(QNVideoFrameListener listener) {
        this.frameListener = listener;
    }

    synchronized public void setTarget(VideoSink target) {
        Logger.debug("RTCVideoSink", "setTarget()");
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized public void reset() {
        this.frameListener = null;
        this.frameConverter = null;
        this.target = null;
    }

    private void deliverFrame(VideoFrame frame) {
        // The converter is created on the first listener frame and then reused. reset() drops it.
        if (frameConverter == null) {
            frameConverter = new NV21FrameConverter();
        }
        NV21Buffer convertedNV21Buffer = frameConverter.convert(frame.getBuffer());
        frameListener.onYUVFrameAvailable(convertedNV21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                convertedNV21Buffer.getWidth(), convertedNV21Buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
    }
}
