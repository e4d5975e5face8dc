package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of the local participant's published audio, reported to {@link StageStream.Listener#onLocalAudioStats}.
 * Instances come from the native side.
 */
public class LocalAudioStats {
    /** @hide */
    LocalAudioStats() {
    }
}
