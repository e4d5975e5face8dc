/*
 * Checks that the stats collector turns cumulative byte and frame counters from a pair of WebRTC
 * "track" and "inbound-rtp" reports into per-second rates. For each SSRC, the first sample that
 * has bytes must return null and become the baseline. A later sample must yield rates. The
 * collector reads the clock itself, so each rate is bounded between the values for the longest and
 * shortest gap the test thread could have seen between the two calls.
 */
package com.qiniu.droid.rtplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtplayer.QNRTPlayerStats;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {

    /**
     * Builds a "track" report whose framesReceived is the cumulative frame count that the
     * collector turns into a frame rate.
     */
    private static RTCStats track(String kind, long frames) {
        Map<String, Object> m = new HashMap<>();
        m.put("kind", kind);
        m.put("framesReceived", frames);
        return new RTCStats(0, "track", kind, m);
    }

    private static RTCStats inbound(String kind, long ssrc, long bytes) {
        Map<String, Object> m = new HashMap<>();
        m.put("mediaType", kind);
        m.put("ssrc", ssrc);
        // bytesReceived is put in as a BigInteger rather than a long, so the collector is
        // exercised on that number type.
        m.put("bytesReceived", BigInteger.valueOf(bytes));
        // The report id joins kind and SSRC, for example "video1", so each stream has its own id.
        return new RTCStats(0, "inbound-rtp", kind + ssrc, m);
    }

    @Test
    public void firstSampleIsBaselineLaterOnesArePerSecond() throws Exception {
        StatsCollector collector = new StatsCollector();
        // no bytes yet: nothing, and no baseline is kept
        assertNull(collector.collect(track("video", 0), inbound("video", 1, 0)));

        long t0 = System.currentTimeMillis();
        assertNull(collector.collect(track("video", 10), inbound("video", 1, 1000)));
        long t1 = System.currentTimeMillis();
        // audio has its own SSRC, so its first sample is its own baseline
        assertNull(collector.collect(track("audio", 0), inbound("audio", 2, 500)));
        long t1b = System.currentTimeMillis();
        // The sleep puts the second samples at least 500 ms after the baselines, which keeps every
        // divisor in the bounds far from zero.
        Thread.sleep(500);

        long t2 = System.currentTimeMillis();
        QNRTPlayerStats video = collector.collect(track("video", 25), inbound("video", 1, 51000));
        QNRTPlayerStats audio = collector.collect(track("audio", 0), inbound("audio", 2, 4500));
        long t3 = System.currentTimeMillis();

        // 50000 bytes and 15 frames over the time between the two samples
        assertBetween(50000L * 8000 / (t3 - t0), video.videoBitrate, 50000L * 8000 / Math.max(1, t2 - t1));
        // The frame count is 25−10 = 15; over exactly 500 ms that would be 15*1000/500 = 30 frames
        // per second.
        assertBetween(15L * 1000 / (t3 - t0), video.frameRate, 15L * 1000 / Math.max(1, t2 - t1));
        assertEquals(0, video.audioBitrate);
        // The audio baseline was taken between t1 and t1b, so its gap lies between t2−t1b and
        // t3−t1. The byte count is 4500−500 = 4000.
        assertBetween(4000L * 8000 / (t3 - t1), audio.audioBitrate, 4000L * 8000 / Math.max(1, t2 - t1b));
        assertEquals(0, audio.videoBitrate);
        assertEquals(0, audio.frameRate);
    }

    private static void assertBetween(long low, long actual, long high) {
        assertTrue(low + " <= " + actual + " <= " + high, low <= actual && actual <= high);
    }
}
