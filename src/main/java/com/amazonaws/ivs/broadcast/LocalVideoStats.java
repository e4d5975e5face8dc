package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of one layer of the local participant's published video, reported to {@link StageStream.Listener#onLocalVideoStats}.
 * Instances come from the native side.
 */
public class LocalVideoStats {
    /** @hide */
    LocalVideoStats() {
    }
}
