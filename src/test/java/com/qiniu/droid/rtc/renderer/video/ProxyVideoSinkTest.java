/*
 * Checks that the proxy video sink turns an I420 frame into NV21 bytes for its frame listener,
 * with type, size, rotation and timestamp, and passes the frame on to its target. Once disabled,
 * it stops passing frames to the target but still reports them to the listener.
 */
package com.qiniu.droid.rtc.renderer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class ProxyVideoSinkTest {

    @Test
    public void listenerGetsNV21AndTargetOnlyWhileEnabled() {
        // 4x2 I420: Y 0..7, U 20 21, V 30 31
        JavaI420Buffer i420 = JavaI420Buffer.allocate(4, 2);
        for (int i = 0; i < 8; i++) {
            // Each Y row starts at a stride offset, so row 1 begins at getStrideY() rather than at
            // 4.
            i420.getDataY().put((i / 4) * i420.getStrideY() + i % 4, (byte) i);
        }
        // A 4x2 image has 2x1 chroma planes: one row of two samples in each of U and V.
        for (int i = 0; i < 2; i++) {
            i420.getDataU().put(i, (byte) (20 + i));
            i420.getDataV().put(i, (byte) (30 + i));
        }
        List<String> seen = new ArrayList<>();
        ProxyVideoSink sink = new ProxyVideoSink();
        sink.setFrameListener(new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long ts) {
                // NV21 is the Y plane followed by V and U interleaved, V first: 30 20 31 21.
                assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 30, 20, 31, 21}, data);
                seen.add(type + " " + width + "x" + height + " " + rotation + " " + ts);
            }

            @Override
            public int onTextureFrameAvailable(int id, QNVideoFrameType type, int w, int h, int r, long ts, float[] m) {
                return id;
            }
        });
        sink.setTarget(frame -> seen.add("target"));
        VideoFrame frame = new VideoFrame(i420, 90, 42);
        sink.onFrame(frame);
        // While disabled, the listener still gets the frame, but the target does not, so "target"
        // appears once.
        sink.setEnabled(false);
        sink.onFrame(frame);
        assertEquals(List.of("YUV_NV21 4x2 90 42", "target", "YUV_NV21 4x2 90 42"), seen);
    }
}
