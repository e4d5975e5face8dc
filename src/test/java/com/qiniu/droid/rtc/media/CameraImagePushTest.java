/*
 * Checks that an image pushed into the camera video source takes the place of camera frames. After
 * one camera frame the image is sent again and again at a fixed size and rate, until a null push
 * ends it. Each frame reaching the sink is recorded as a width x height string.
 */
package com.qiniu.droid.rtc.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNImage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class CameraImagePushTest {

    @Test
    public void pushedImageReplacesCameraFramesAtTheFrameRate() {
        List<String> frames = new ArrayList<>();
        CameraVideoTrackSource source = new CameraVideoTrackSource();
        source.addSink(frame -> frames.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight()));
        // startCapture makes this handler on the capture thread; the main looper plays that thread here
        source.captureHandler = new CaptureThreadHandler(new Handler(Looper.getMainLooper()));
        source.onCapturerStarted(true);
        // the last camera frame was 641x360 after rotation: images are sent at 640x360, 15 a second
        source.onFrameCaptured(new VideoFrame(new TextureBufferImpl(360, 641, VideoFrame.TextureBuffer.Type.RGB, 1,
                new Matrix(), null, null, null), 90, 0));
        source.pushImage(new QNImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        // Sixteen entries are expected: the camera frame first, then 15 image frames. At 15 a
        // second the period is about 66.7 ms, so 15 frames fit in 950 ms only if the first image
        // frame goes out at once, at 0 ms, and the last at about 933 ms.
        List<String> expected = new ArrayList<>(Collections.nCopies(16, "640x360"));
        expected.set(0, "360x641");
        assertEquals(expected, frames);

        // Pushing null ends the image stream. A further second of idle time adds no frame, because
        // no camera frame is captured in that time either.
        source.pushImage(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(16, frames.size());
    }
}
