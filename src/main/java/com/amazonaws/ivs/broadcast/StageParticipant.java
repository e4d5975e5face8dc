/*
 * A mutable record a Stage keeps for each participant: its info, its publish and subscribe states,
 * the subscribe type it wants, its streams and its mute flags. It starts out not published and not
 * subscribed.
 */
package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@link Stage} knows of one participant. Accessed from the stage's handler thread only.
 */
class StageParticipant {
    final ParticipantInfo info;

    Stage.PublishState publishState = Stage.PublishState.NOT_PUBLISHED;
    Stage.SubscribeState subscribeState = Stage.SubscribeState.NOT_SUBSCRIBED;
    /**
     * Stays null until the strategy has been asked about this participant.
     */
    Stage.SubscribeType desiredSubscribeType;

    /**
     * A plain ArrayList with no locking, which relies on access from the single handler thread.
     */
    final List<StageStream> streams = new ArrayList<>();

    /**
     * Both flags start false: audio is unmuted and video is running until the stage reports
     * otherwise.
     */
    boolean audioMuted = false;
    boolean videoStopped = false;
    boolean hasReportedPublishStateAtLeastOnce = false;

    StageParticipant(ParticipantInfo info) {
        this.info = info;
    }

    /**
     * Only the local participant publishes, and only when its token allows it. So the devices
     * behind the streams of any other participant are never detached from the local session.
     */
    boolean canPublish() {
        return info.isLocal && info.publishAllowed;
    }

    /**
     * Only the local participant subscribes, and only when its token allows it.
     */
    boolean canSubscribe() {
        return info.isLocal && info.subscribeAllowed;
    }
}
