/*
 * A fixed participant record. The id and locality are public, while the token's publish and
 * subscribe permissions are package-private.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

/**
 * Describes a participant of a {@link Stage}. The native side reports participants with it;
 * remote streams carry one of their own.
 */
public class ParticipantInfo {
    /**
     * The id of the participant within the stage.
     */
    @NonNull
    public final String participantId;

    /**
     * True for the participant of this device.
     */
    public final boolean isLocal;

    /**
     * Whether the stage token lets this participant publish and subscribe.
     */
    final boolean publishAllowed;
    /**
     * StageParticipant combines this and publishAllowed with isLocal to decide whether the
     * participant can subscribe or publish.
     */
    final boolean subscribeAllowed;

    /** @hide */
    ParticipantInfo(@NonNull String participantId, @NonNull String userId, boolean isLocal,
                    boolean publishAllowed, boolean subscribeAllowed) {
        this.participantId = participantId;
        this.isLocal = isLocal;
        this.publishAllowed = publishAllowed;
        this.subscribeAllowed = subscribeAllowed;
    }
}
