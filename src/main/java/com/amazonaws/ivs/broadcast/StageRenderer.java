/*
 * The callback contract the application implements. Every method except onError receives the Stage
 * concerned, and the participant events also receive that participant's info.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Implemented by the application to follow what happens on a {@link Stage}. All calls arrive on
 * the main thread.
 */
public interface StageRenderer {
    /**
     * The only call with no Stage argument, so the exception alone must identify the problem.
     */
    void onError(@NonNull BroadcastException exception);

    /**
     * The exception is nullable, for example on a state change that carries no error.
     */
    void onConnectionStateChanged(@NonNull Stage stage, @NonNull Stage.ConnectionState state, @Nullable BroadcastException exception);

    void onParticipantJoined(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo);

    void onParticipantLeft(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo);

    void onParticipantPublishStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull Stage.PublishState publishState);

    void onParticipantSubscribeStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull Stage.SubscribeState subscribeState);

    /**
     * Streams come as a list, so one call can report several streams of the same participant.
     */
    void onStreamsAdded(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull List<StageStream> streams);

    void onStreamsRemoved(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull List<StageStream> streams);

    /**
     * Like the added and removed calls, one call can cover several streams of one participant.
     */
    void onStreamsMutedChanged(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo, @NonNull List<StageStream> streams);
}
