package com.qiniu.droid.rtc.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNImage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class CaptureThreadHandlerTest {

    @Test
    public void pushedImageReplacesCameraFramesAtTheFrameRate() {
        List<String> frames = new ArrayList<>();
        CaptureThreadHandler handler = new CaptureThreadHandler(new Handler(Looper.getMainLooper()));
        handler.setSessionListener(frame -> frames.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight()
                + " " + ((NV21Buffer) frame.getBuffer()).getData().length));
        handler.setFrameRate(10);
        // the last camera frame was 641x360 after rotation: images are sent at 640x360
        handler.pushFrame(new VideoFrame(JavaI420Buffer.allocate(360, 641), 90, 0));
        handler.pushImage(new QNImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        assertEquals(10, frames.size());
        assertEquals("640x360 " + 640 * 360 * 3 / 2, frames.get(0));

        handler.pushImage(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, frames.size());
    }
}
