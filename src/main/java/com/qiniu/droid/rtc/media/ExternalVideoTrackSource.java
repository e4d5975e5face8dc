/*
 * Turns app-supplied frames, given either as an NV21 byte array or as a GL texture, into WebRTC
 * VideoFrames and delivers them to the ExternalVideoCapturer that the base class creates and
 * observes. Texture input is read back into an I420 buffer before delivery. The texture wrapper
 * and the converter are released within the same call.
 */
package com.qiniu.droid.rtc.media;

import android.os.SystemClock;

import com.qiniu.droid.rtc.capture.external.ExternalVideoCapturer;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.concurrent.TimeUnit;

import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * Source fed by the app through inputVideoFrame. Frames are dropped until startCapture has
 * created the capturer.
 */
public class ExternalVideoTrackSource extends RTCVideoTrackSource {

    private ExternalVideoCapturer externalVideoCapturer;

    private boolean useSystemTimestamp;

    /**
     * Set after the first accepted frame, so its size, timestamp and texture type are logged only
     * once.
     */
    private boolean loggedInputInfo;

    @Override
    VideoCapturer createCapturer() {
        if (externalVideoCapturer == null) {
            externalVideoCapturer = new ExternalVideoCapturer();
        }

        return externalVideoCapturer;
    }

    @Override
    public void dispose() {
        // Nulling the capturer makes any later inputVideoFrame call log an error and return.
        super.dispose();
        if (externalVideoCapturer != null) {
            externalVideoCapturer.dispose();
            externalVideoCapturer = null;
        }
    }

    public void inputVideoFrame(QNVideoFrame qnFrame) {
        if (this.externalVideoCapturer == null) {
            Logger.error("VideoTrackImport", "inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }

        if (qnFrame == null || (qnFrame.buffer == null && qnFrame.texture == null)) {
            Logger.error("VideoTrackImport", "inputVideoFrame error : frame data can't be null!");
            return;
        }

        // Once a frame without a valid timestamp arrives, stamp all later frames with the system clock
        if (qnFrame.timestampNs <= 0) {
            useSystemTimestamp = true;
        }

        if (!loggedInputInfo) {
            Logger.info("VideoTrackImport", "input " + qnFrame.width + "x" + qnFrame.height + " ts " + qnFrame.timestampNs + "; texture " + (qnFrame.texture == null ? "null" : qnFrame.texture.type));
            loggedInputInfo = true;
        }

        VideoFrame.Buffer buffer;

        if (qnFrame.buffer != null) {
            // Wraps the caller's array with no release callback.
            buffer = new NV21Buffer(qnFrame.buffer, qnFrame.width, qnFrame.height, null);
        } else {
            // A fresh YuvConverter reads the texture into I420. The converter is released on the
            // texture's handler, and this call waits until that has run.
            YuvConverter converter = new YuvConverter();
            TextureBufferImpl texture = new TextureBufferImpl(
                qnFrame.width, qnFrame.height,
                qnFrame.texture.type.equals(QNTexture.TextureType.OES) ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB,
                qnFrame.texture.id,
                RendererCommon.convertMatrixToAndroidGraphicsMatrix(qnFrame.texture.transformMatrix), qnFrame.texture.handler, converter, null);

            buffer = texture.toI420();
            texture.release();
            ThreadUtils.invokeAtFrontUninterruptibly(qnFrame.texture.handler, converter::release);
        }

        // With system time, an elapsedRealtime of 12345 ms becomes 12345000000 ns, so timestamps
        // have millisecond resolution.
        VideoFrame frame = new VideoFrame(
            buffer,
            qnFrame.rotation,
            useSystemTimestamp ? TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) : qnFrame.timestampNs);

        this.externalVideoCapturer.deliverFrame(frame);

        // Drops this method's reference after delivery; the capturer must retain the frame if it
        // needs it longer.
        frame.release();
    }
}
