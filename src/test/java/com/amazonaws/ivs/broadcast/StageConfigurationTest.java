/*
 * Plain JUnit checks, without Robolectric, of the setters of StageVideoConfiguration and
 * StageAudioConfiguration. Each check sets the limit values that must be accepted, then values
 * just past them that must throw IllegalArgumentException, and finally reads the getter to show a
 * refused call left the last accepted value in place. The copy constructor check shows a copy does
 * not share its simulcast settings with its source.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** B2: stage video and audio configuration defaults and checks. */
public class StageConfigurationTest {

    @Test
    public void copyHasItsOwnSimulcast() {
        StageVideoConfiguration video = new StageVideoConfiguration();
        StageVideoConfiguration copy = new StageVideoConfiguration(video);
        // Turning simulcast off on the copy must leave the original enabled, so the copy must hold
        // a simulcast object of its own.
        copy.simulcast.setEnabled(false);
        assertTrue(video.simulcast.isEnabled());
    }

    @Test
    public void videoChecks() {
        StageVideoConfiguration video = new StageVideoConfiguration();
        // Bitrate accepts 100000 through 2500000 inclusive; one bit per second past either end
        // throws.
        video.setMaxBitrate(2500000);
        video.setMinBitrate(100000);
        assertThrows(IllegalArgumentException.class, () -> video.setMaxBitrate(2500001));
        assertThrows(IllegalArgumentException.class, () -> video.setMinBitrate(99999));
        assertEquals(2500000, video.getMaxBitrate());

        // Frame rate accepts 10 through 30 inclusive.
        video.setTargetFramerate(10);
        video.setTargetFramerate(30);
        assertThrows(IllegalArgumentException.class, () -> video.setTargetFramerate(9));
        assertThrows(IllegalArgumentException.class, () -> video.setTargetFramerate(31));
        assertEquals(30, video.getTargetFramerate());

        video.setSize(new BroadcastConfiguration.Vec2(720, 1280));
        // A side of 159 or 1281 is refused; 1280 x 1280 fails only the area check, while 720 x
        // 1280 passes because 720 * 1280 = 921600, the same area as 1280 x 720.
        assertThrows(IllegalArgumentException.class, () -> video.setSize(new BroadcastConfiguration.Vec2(159, 640)));
        assertThrows(IllegalArgumentException.class, () -> video.setSize(new BroadcastConfiguration.Vec2(360, 1281)));
        assertThrows(IllegalArgumentException.class, () -> video.setSize(new BroadcastConfiguration.Vec2(1280, 1280))); // over 1280 x 720 pixels
        assertEquals(new BroadcastConfiguration.Vec2(720, 1280), video.getSize());
    }

    @Test
    public void cameraCaptureQualityChecks() {
        StageVideoConfiguration video = new StageVideoConfiguration();
        BroadcastConfiguration.Vec2 hd = new BroadcastConfiguration.Vec2(1280, 720);
        video.setCameraCaptureQuality(24, hd);
        // The frame rate is refused at 9 and 31 even with a null size, and the size at widths 639
        // and 1921 or heights 359 and 1081.
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(9, null));
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(31, null));
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(639, 720)));
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(1921, 720)));
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(1280, 359)));
        assertThrows(IllegalArgumentException.class, () -> video.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(1280, 1081)));
        // a refusal keeps both previous values
        assertEquals(24, video.getCameraCaptureQualityFps());
        assertSame(hd, video.getCameraCaptureQualitySize());
        // zero or less and null mean unset
        video.setCameraCaptureQuality(-1, null);
        assertEquals(-1, video.getCameraCaptureQualityFps());
        assertNull(video.getCameraCaptureQualitySize());
    }

    @Test
    public void audioDefaultsAndChecks() {
        // Defaults are a 64000 max bitrate with noise suppression on; max bitrate accepts 12000
        // through 128000 inclusive.
        StageAudioConfiguration audio = new StageAudioConfiguration();
        assertEquals(64000, audio.getMaxBitrate());
        assertTrue(audio.isNoiseSuppressionEnabled());
        audio.setMaxBitrate(12000);
        audio.setMaxBitrate(128000);
        assertThrows(IllegalArgumentException.class, () -> audio.setMaxBitrate(11999));
        assertThrows(IllegalArgumentException.class, () -> audio.setMaxBitrate(128001));
        assertEquals(128000, audio.getMaxBitrate());
        audio.enableNoiseSuppression(false);
        assertFalse(audio.isNoiseSuppressionEnabled());
    }
}
