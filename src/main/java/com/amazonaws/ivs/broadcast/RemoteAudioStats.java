package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of a subscribed participant's audio, reported to {@link StageStream.Listener#onRemoteAudioStats}.
 * Instances come from the native side.
 */
public class RemoteAudioStats {
    /** @hide */
    RemoteAudioStats() {
    }
}
