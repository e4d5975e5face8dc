package com.amazonaws.ivs.broadcast;

/**
 * Audio configuration object.
 * Consists of the max supported bitrate and whether noise suppression is enabled
 */
public class StageAudioConfiguration {
    /**
     * The default of 64000 lies inside the accepted range.
     */
    private int maxBitrate = 64000;
    private boolean enableNoiseSuppression = true;

    private static final int MIN_BITRATE = 12000;
    private static final int MAX_BITRATE = 128000;

    /**
     * @return Max bitrate (in bits) of the stream. Current default is 64kbps
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Sets the bitrate (in bits) of the stream
     *
     * @param bitrate value in bits to set. If outside values are given an exception is thrown.
     *                Set a value between 12000 and 128000 (12k and 128k). Default
     *                value is 64000 bits (64kbps)
     * @throws IllegalArgumentException if invalid bitrate is given
     */
    public void setMaxBitrate(int bitrate) {
        // Both bounds are inclusive, so 12000 and 128000 are accepted and 11999 is rejected. The
        // message divides by 1000, printing "12k and 128k".
        if (bitrate > MAX_BITRATE || bitrate < MIN_BITRATE) {
            throw new IllegalArgumentException("bitrate provided (" + bitrate + ") must be between " + MIN_BITRATE / 1000 + "k and " + MAX_BITRATE / 1000 + "k");
        }
        maxBitrate = bitrate;
    }

    /**
     * @return true if noise suppression is enabled
     */
    public boolean isNoiseSuppressionEnabled() {
        return enableNoiseSuppression;
    }

    /**
     * Enables or disables noise suppression. Default is true.
     * @param enable Set to true if noise suppression is to be enabled
     */
    public void enableNoiseSuppression(boolean enable) {
        enableNoiseSuppression = enable;
    }
}
