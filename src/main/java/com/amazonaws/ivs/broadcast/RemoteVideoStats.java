package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of a subscribed participant's video, reported to {@link StageStream.Listener#onRemoteVideoStats}.
 * Instances come from the native side.
 */
public class RemoteVideoStats {
    /** @hide */
    RemoteVideoStats() {
    }
}
