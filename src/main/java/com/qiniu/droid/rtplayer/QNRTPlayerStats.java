/*
 * A plain mutable holder with no constructor, so every rate starts at 0.
 */
package com.qiniu.droid.rtplayer;

/**
 * Per-second rates: bitrates in bits per second, frame rate in frames per second.
 */
public class QNRTPlayerStats {
    public int frameRate;
    public int videoBitrate;
    public int audioBitrate;
}
