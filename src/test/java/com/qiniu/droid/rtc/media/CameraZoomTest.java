/*
 * Checks how float zoom ratios map to the zoom indexes a webrtc camera capturer takes. The camera
 * is a dynamic proxy offering 100, 150 and 200, which the source exposes as 1, 1.5 and 2, and it
 * records every index it is given.
 */
package com.qiniu.droid.rtc.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qiniu.droid.rtc.QNCameraFacing;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CameraVideoCapturer;

@RunWith(RobolectricTestRunner.class)
public class CameraZoomTest {

    @Test
    public void zoomRatiosMapToIndexes() throws Exception {
        CameraVideoTrackSource source = new CameraVideoTrackSource();
        // With no capturer there are no zoom ratios, and setZoom returns without failing.
        assertNull(source.getZooms());
        source.setZoom(1f);

        // a camera that offers 1x, 1.5x and 2x and records the index it is given
        List<Object> zoomCalls = new ArrayList<>();
        // A java.lang.reflect.Proxy implements CameraVideoCapturer and answers only getZoomRatios
        // and setZoom. Every other call returns null.
        CameraVideoCapturer camera = (CameraVideoCapturer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CameraVideoCapturer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getZoomRatios")) {
                        return Arrays.asList(100, 150, 200);
                    }
                    if (method.getName().equals("setZoom")) {
                        zoomCalls.add(args[0]);
                    }
                    return null;
                });
        source.configure(QNCameraFacing.FRONT, null);
        Object capturer = source.createCapturer();
        // The created capturer keeps its camera in a private field. Reflection swaps in the proxy
        // so that zoom calls reach it.
        Field field = capturer.getClass().getDeclaredField("cameraCapturer");
        field.setAccessible(true);
        field.set(capturer, camera);

        source.setZoom(1.5f); // before getZooms: refused
        // Each percent ratio is divided by 100, so 150 becomes 1.5.
        assertEquals(Arrays.asList(1f, 1.5f, 2f), source.getZooms());
        source.setZoom(1.5f);
        source.setZoom(2f);
        source.setZoom(1.25f); // not an offered ratio
        // Only 1.5 and 2 reach the camera, as their positions 1 and 2 in the list 100, 150, 200.
        // The call made before getZooms and the unoffered 1.25 add nothing.
        assertEquals(Arrays.asList(1, 2), zoomCalls);
    }
}
