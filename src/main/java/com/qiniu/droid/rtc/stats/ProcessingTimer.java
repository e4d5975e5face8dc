/*
 * Each record call overwrites the previous value rather than averaging, so the getters return only
 * the latest time. reset puts both fields back to Long.MAX_VALUE.
 */
package com.qiniu.droid.rtc.stats;

/**
 * Time spent in the app's frame listener, in milliseconds, for the last YUV and the last texture
 * frame. Long.MAX_VALUE means none recorded since the last reset.
 */
public class ProcessingTimer {
    private long yuvTime = Long.MAX_VALUE;
    private long textureTime = Long.MAX_VALUE;

    public void recordYuvTime(long ms) {
        yuvTime = ms;
    }

    public void recordTextureTime(long ms) {
        textureTime = ms;
    }

    public long yuvTime() {
        return yuvTime;
    }

    public long textureTime() {
        return textureTime;
    }

    public void reset() {
        yuvTime = Long.MAX_VALUE;
        textureTime = Long.MAX_VALUE;
    }
}
