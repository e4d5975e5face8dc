/*
 * Checks PCM16 gain on a byte buffer. Each 16-bit sample in the first size bytes is multiplied by
 * the volume, truncated, and clipped to the short range.
 */
package com.qiniu.droid.rtc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class PcmVolumeTest {

    /**
     * Writes the samples plus a trailing 1234 in native order, then sets the buffer to big-endian
     * before the call. The result is read back in native order, and the order is checked
     * afterwards. This shows that applyGain works on native-order samples and leaves the caller's
     * order as it was.
     */
    private static short[] gain(double volume, short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2 + 2).order(ByteOrder.nativeOrder());
        buffer.asShortBuffer().put(samples).put((short) 1234);
        buffer.order(ByteOrder.BIG_ENDIAN);
        PcmVolume.applyGain(buffer, samples.length * 2, volume);
        assertEquals(ByteOrder.BIG_ENDIAN, buffer.order());
        short[] out = new short[samples.length + 1];
        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(out);
        return out;
    }

    /**
     * 2 x 20000 = 40000 clips to 32767, and 2 x -20000 clips to -32768. 0.5 x 3 = 1.5 becomes 1.
     */
    @Test
    public void scalesTruncatesAndClips() {
        // only the first size bytes change; the trailing sample stays
        assertArrayEquals(new short[] {2000, -2000, 32767, -32768, 1234},
                gain(2.0, (short) 1000, (short) -1000, (short) 20000, (short) -20000));
        // the cast truncates toward zero
        assertArrayEquals(new short[] {1, -1, 0, 1234}, gain(0.5, (short) 3, (short) -3, (short) 1));
        // A zero gain silences both extremes.
        assertArrayEquals(new short[] {0, 0, 1234}, gain(0.0, (short) 32767, (short) -32768));
    }
}
