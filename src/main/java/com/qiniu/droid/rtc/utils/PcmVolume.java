/*
 * Applies a volume factor to 16-bit PCM audio held in a ByteBuffer, one sample at a time.
 */
package com.qiniu.droid.rtc.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcmVolume {
    // Scales 16-bit PCM samples in place, clamping each result to the short range.
    public static void applyGain(ByteBuffer samples, int size, double volume) {
        ByteOrder originOrder = samples.order();
        samples.order(ByteOrder.nativeOrder());
        for (int i = 0; i < size; i += 2) {
            short sample = samples.getShort(i);
            // Example: sample 20000 at volume 2.0 gives 40000, which the check below clamps to
            // 32767.
            int scaled = (int) (sample * volume);
            if (scaled < Short.MIN_VALUE) {
                scaled = Short.MIN_VALUE;
            } else if (scaled > Short.MAX_VALUE) {
                scaled = Short.MAX_VALUE;
            }
            samples.putShort(i, (short) scaled);
        }
        samples.order(originOrder);
    }
}
