package com.amazonaws.ivs.broadcast;

/**
 * Transmission statistics of a broadcast, reported to {@link BroadcastSession.Listener#onTransmissionStatsChanged}.
 * Instances come from the native side.
 */
public class TransmissionStats {
    /** @hide */
    TransmissionStats() {
    }
}
