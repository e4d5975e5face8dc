/*
 * Pins the BroadcastConfiguration contract through its public API. with builds from defaults.
 * Top-level changing yields a separate deep copy, while Slot and Mixer changing edit in place.
 * Each setter rejects values outside its range with IllegalArgumentException and keeps the last
 * accepted value. Most checks try both ends of a range and the nearest values just outside it.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B1. Robolectric, because the default log level asks android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastConfigurationTest {

    @Test
    public void withStartsFromDefaultsAndChangingLeavesTheSourceAlone() {
        // The lambda changes only the frame rate, so every other assertion that follows checks a
        // default.
        BroadcastConfiguration base = BroadcastConfiguration.with(c -> {
            c.video.setTargetFramerate(24);
            return c;
        });
        assertEquals(24, base.video.getTargetFramerate());
        // Vec2 is compared against a new instance, so it must define equals by value for this to
        // pass.
        assertEquals(new BroadcastConfiguration.Vec2(720, 1280), base.video.getSize());
        assertEquals(2100000, base.video.getInitialBitrate());
        assertEquals(96000, base.audio.getBitrate());
        assertEquals(2, base.audio.getChannels());
        assertEquals(1, base.mixer.slots.length);
        assertEquals("default", base.mixer.slots[0].getName());

        // The lambda edits nested objects (the size vector and a slot's name) and replaces the
        // slots array. The later assertions on base show that changing copied those nested
        // objects, not only the top-level object.
        BroadcastConfiguration changed = base.changing(c -> {
            c.video.getSize().x = 1080;
            c.audio.setChannels(1);
            c.mixer.slots[0].setName("camera");
            c.mixer.slots = new BroadcastConfiguration.Mixer.Slot[] { c.mixer.slots[0], new BroadcastConfiguration.Mixer.Slot() };
            return c;
        });
        assertNotSame(base, changed);
        assertEquals(24, changed.video.getTargetFramerate());
        assertEquals(1080f, changed.video.getSize().x, 0);
        // base still reads 720, which shows the Vec2 was copied before the lambda mutated it.
        assertEquals(720f, base.video.getSize().x, 0);
        assertEquals(2, base.audio.getChannels());
        assertEquals("default", base.mixer.slots[0].getName());
        assertEquals(2, changed.mixer.slots.length);
        // Fields the lambda leaves alone carry over into the copy, logLevel included.
        assertEquals(base.logLevel, changed.logLevel);

        // Slot.changing and Mixer.changing edit in place
        BroadcastConfiguration.Mixer.Slot slot = BroadcastConfiguration.Mixer.Slot.with(s -> s);
        assertSame(slot, slot.changing(s -> {
            s.setzIndex(3);
            return s;
        }));
        // The new zIndex read back from slot shows the edit landed on the receiver itself.
        assertEquals(3, slot.getzIndex());
        BroadcastConfiguration.Mixer mixer = base.mixer;
        assertSame(mixer, mixer.changing(m -> m));
    }

    @Test
    public void changingKeepsTheNetworkAndStageSettings() {
        // Both flags are set to true so that the copy must carry set values over.
        BroadcastConfiguration base = BroadcastConfiguration.with(c -> {
            c.network.setUseIPv6(true);
            c.isStageBroadcaster = true;
            return c;
        });
        BroadcastConfiguration changed = base.changing(c -> c);
        assertTrue(changed.network.isUseIPv6());
        // A distinct Network object holding the same value: the copy is deep here too.
        assertNotSame(base.network, changed.network);
        assertTrue(changed.isStageBroadcaster);
    }

    @Test
    public void audioChecks() {
        // A fresh default configuration in each test, so changes made in one test cannot leak into
        // another.
        BroadcastConfiguration.Audio audio = new BroadcastConfiguration().audio;
        // Bitrate accepts 64000 to 160000 inclusive: both ends pass, while 63999 and 160001 throw.
        audio.setBitrate(64000);
        audio.setBitrate(160000);
        assertThrows(IllegalArgumentException.class, () -> audio.setBitrate(63999));
        assertThrows(IllegalArgumentException.class, () -> audio.setBitrate(160001));
        // After the rejected calls the value is still 160000, so a throwing setter leaves the
        // field unchanged.
        assertEquals(160000, audio.getBitrate());
        // Channels accept 1 (and the default 2, seen in the first test); 0 and 3 throw.
        audio.setChannels(1);
        assertThrows(IllegalArgumentException.class, () -> audio.setChannels(0));
        assertThrows(IllegalArgumentException.class, () -> audio.setChannels(3));
        assertEquals(1, audio.getChannels());
    }

    @Test
    public void videoChecks() {
        BroadcastConfiguration.Video video = new BroadcastConfiguration().video;
        // 100000 is the floor for initial and minimum bitrate, and 8500000 the ceiling for maximum
        // bitrate. One below or above each throws.
        video.setInitialBitrate(100000);
        video.setMaxBitrate(8500000);
        video.setMinBitrate(100000);
        assertThrows(IllegalArgumentException.class, () -> video.setInitialBitrate(99999));
        assertThrows(IllegalArgumentException.class, () -> video.setMaxBitrate(8500001));
        assertThrows(IllegalArgumentException.class, () -> video.setMinBitrate(99999));
        assertEquals(100000, video.getInitialBitrate());
        assertEquals(8500000, video.getMaxBitrate());

        // Frame rate accepts 10 to 60 inclusive.
        video.setTargetFramerate(10);
        video.setTargetFramerate(60);
        assertThrows(IllegalArgumentException.class, () -> video.setTargetFramerate(9));
        assertThrows(IllegalArgumentException.class, () -> video.setTargetFramerate(61));
        assertEquals(60, video.getTargetFramerate());

        // 2.5 passes while 0.9 and 5.1 throw; the exact ends of the range are not pinned here.
        video.setKeyframeInterval(2.5f);
        assertThrows(IllegalArgumentException.class, () -> video.setKeyframeInterval(0.9f));
        assertThrows(IllegalArgumentException.class, () -> video.setKeyframeInterval(5.1f));
        assertEquals(2.5f, video.getKeyframeInterval(), 0);

        // Both orientations of 1920x1080 pass. 159 and 1921 each fail on one side alone. 1920x1200
        // fails on total area, 2304000 pixels against 2073600 for 1920x1080.
        video.setSize(1920, 1080);
        video.setSize(1080, 1920);
        assertThrows(IllegalArgumentException.class, () -> video.setSize(159, 720));
        assertThrows(IllegalArgumentException.class, () -> video.setSize(720, 1921));
        assertThrows(IllegalArgumentException.class, () -> video.setSize(1920, 1200)); // sides in range, too many pixels
        // The last accepted size survives the three rejected calls.
        assertEquals(new BroadcastConfiguration.Vec2(1080, 1920), video.getSize());
    }

    @Test
    public void slotChecks() {
        BroadcastConfiguration.Mixer.Slot slot = new BroadcastConfiguration.Mixer.Slot();
        slot.setName("x");
        // A 50-character name is accepted. It is built by filling a char array and replacing its
        // zero chars with 'n'. Fifty-one characters throws, as do empty and null.
        slot.setName(new String(new char[50]).replace('\0', 'n'));
        assertThrows(IllegalArgumentException.class, () -> slot.setName(""));
        assertThrows(IllegalArgumentException.class, () -> slot.setName(null));
        assertThrows(IllegalArgumentException.class, () -> slot.setName(new String(new char[51]).replace('\0', 'n')));
        assertEquals(50, slot.getName().length());

        // Gain accepts 0 to 2 inclusive.
        slot.setGain(0);
        slot.setGain(2);
        assertThrows(IllegalArgumentException.class, () -> slot.setGain(-0.1f));
        assertThrows(IllegalArgumentException.class, () -> slot.setGain(2.1f));
        assertEquals(2f, slot.getGain(), 0);

        // Transparency accepts 1; values just outside 0 to 1 throw.
        slot.setTransparency(1);
        assertThrows(IllegalArgumentException.class, () -> slot.setTransparency(1.1f));
        assertThrows(IllegalArgumentException.class, () -> slot.setTransparency(-0.1f));
        assertEquals(1f, slot.getTransparency(), 0);

        BroadcastConfiguration.Vec4 red = new BroadcastConfiguration.Vec4(1, 0, 0, 1);
        slot.setFillColor(red);
        // A colour component above 1 is rejected. assertSame shows the accepted Vec4 is stored as
        // given, not copied.
        assertThrows(IllegalArgumentException.class, () -> slot.setFillColor(new BroadcastConfiguration.Vec4(0, 0, 1.5f, 1)));
        assertSame(red, slot.getFillColor());

        // an explicit size or aspect stops following the canvas
        assertTrue(slot.getMatchCanvasSize());
        assertTrue(slot.getMatchCanvasAspectMode());
        slot.setSize(100, 100);
        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
        assertFalse(slot.getMatchCanvasSize());
        assertFalse(slot.getMatchCanvasAspectMode());
    }
}
