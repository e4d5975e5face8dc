package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Stage is a virtual space where participants can exchange audio and video in real time.
 * <p>
 * A {@link Strategy} determines which participants are subscribed to and what audio and video streams
 * the local participant publishes.
 * <p>
 * Stage is the main entry point for joining and leaving the virtual space, using the {@link #join} and
 * {@link #leave} APIs.
 * <p>
 * Joining the virtual session triggers {@link StageRenderer#onConnectionStateChanged(Stage, Stage.ConnectionState, BroadcastException)}.
 * <p>
 * Participants on the virtual stage are surfaced by
 * {@link StageRenderer#onParticipantJoined(Stage, ParticipantInfo)}.
 * <p>
 * Video and audio streams posted by participants are represented by {@link StageStream}s and
 * get surfaced through
 * {@link StageRenderer#onStreamsAdded(Stage, ParticipantInfo, List)}.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class Stage implements Releasable {
    /**
     * Stage connection state.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Stage publish state.
     *
     * @see Strategy#shouldPublishFromParticipant(Stage, ParticipantInfo)
     */
    public enum PublishState {
        /**
         * Participant is not publishing media to other participants.
         */
        NOT_PUBLISHED,

        /**
         * Participant is attempting to publish media to other participants.
         */
        ATTEMPTING_PUBLISH,

        /**
         * Participant is publishing its stream to other participants.
         */
        PUBLISHED
    }

    /**
     * Stage subscribe state.
     *
     * @see Strategy#shouldSubscribeToParticipant(Stage, ParticipantInfo)
     */
    public enum SubscribeState {
        /**
         * Subscribe connection is not being established.
         */
        NOT_SUBSCRIBED,

        /**
         * Subscribe connection is attempting to subscribe to a participant in the Stage.
         */
        ATTEMPTING_SUBSCRIBE,

        /**
         * Subscribe connection to the participant is established.
         */
        SUBSCRIBED
    }

    /**
     * SubscribeType defines whether to subscribe to nothing, audio only, or audio and video of a remote participant.
     *
     * @see Strategy#shouldSubscribeToParticipant(Stage, ParticipantInfo)
     */
    public enum SubscribeType {
        /**
         * Participant will not subscribe to a given remote participant's media streams.
         */
        NONE,

        /**
         * Participant will subscribe to a given remote Participant's audio stream only.
         */
        AUDIO_ONLY,

        /**
         * Participant will subscribe to a given remote participant's audio and video streams.
         */
        AUDIO_VIDEO
    }

    /**
     * A Stage strategy defines behaviors of a stage.
     * <p>
     * It is represented by implementing the following methods:
     * <p>
     * <ul>
     *   <li>{@link #shouldSubscribeToParticipant(Stage, ParticipantInfo)}:
     *          This controls the local participant's subscribe behavior for each remote participant.
     *   </li>
     *   <li>{@link #shouldPublishFromParticipant(Stage, ParticipantInfo)}:
     *          This should indicate to the SDK the local participant's desire to publish to the stage.
     *   </li>
     *   <li>{@link #stageStreamsToPublishForParticipant(Stage, ParticipantInfo)}:
     *          This should indicate to the SDK which audio/video streams should be published by the
     *          local device.
     *   </li>
     * </ul>
     * <p>
     * For push-to-talk type stages, both methods can be toggled depending on the desired participant performing the action.
     * <p>
     * Ex. Calling {@link Stage#refreshStrategy()} after changing the value of {@link #shouldPublishFromParticipant(Stage, ParticipantInfo)} from true to false will result in unpublishing from the stage session for controlling a push-to-talk feature.
     */

    public interface Strategy {
        /**
         * Indicates to the SDK the local participant's desired method of subscribing to a remote participant's media
         * streams
         *
         * @param stage    A reference to the stage that can allow for participant comparison for
         *                 deciding subscription.
         * @param info     {@link ParticipantInfo} one of the participants in the stage
         * @return whether to subscribe to audio only, audio and video, or not at all to the given participant's
         *         streams.
         */
        SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info);

        /**
         * Called when the local participant joins the stage and every time {@link Stage#refreshStrategy()} is invoked.
         *
         * @param stage A reference to the stage that can allow for participant comparison for deciding
         *              publication.
         * @param info  {@link ParticipantInfo} for the current participant.
         * @return true to publish content to the stage, otherwise false.
         */
        boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info);

        /**
         * Gets invoked on join when {@link #shouldPublishFromParticipant(Stage, ParticipantInfo)}
         * returns true, and on every {@link Stage#refreshStrategy()}. The output streams' media will be sent to the stage.
         *
         * @param stage               A reference to the stage that can allow for participant comparison for
         *                            deciding publication state.
         * @param info                {@link ParticipantInfo} for the current participant.
         * @return the {@link List<LocalStageStream>} for the given participant to publish to the
         *         stage.
         */
        @NonNull List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info);
    }

    private final String token;
    private Strategy strategy;
    private final SessionWrapper session;

    private final List<StageRenderer> renderers; // main thread access only
    private final Map<String, StageParticipant> participantsMap; // main thread access only

    private final StageAudioManager stageAudioManager;
    private final Handler handler;

    private final AtomicBoolean closed;

    private static final String TAG = "Stage";

    /**
     * Zero means released.
     */
    private long handle;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    /**
     * Create an instance of a stage under a particular strategy.
     *
     * @param context The application {@link Context}.
     * @param token The token string from backend.
     * @param strategy The {@link Strategy} for this stage.
     */
    public Stage(@NonNull Context context, @NonNull String token, @NonNull Strategy strategy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Messages from createAsync are not held back by synchronization barriers on the main
            // looper.
            handler = Handler.createAsync(Looper.getMainLooper());
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
        closed = new AtomicBoolean(false);

        stageAudioManager = StageAudioManager.getInstance(context);
        stageAudioManager.registerStageObject(this);

        StageConfiguration configuration = new StageConfiguration();
        BroadcastConfiguration.LogLevel nativeLogLevel = BroadcastConfiguration.LogLevel.DEBUG;
        // Native logging is always set to DEBUG here.
        Logging.setLogLevel(nativeLogLevel.systemLogLevel());

        String dataDir = context.getApplicationInfo().dataDir;

        // The native handle must exist before SessionWrapper, which takes it as its own.
        handle = instantiate(
                context,
                dataDir,
                configuration,
                nativeLogLevel.toString().toLowerCase()
        );
        participantsMap = new HashMap<>();
        session = new SessionWrapper(context, handle);
        renderers = new ArrayList<>();
        this.token = token;
        this.strategy = strategy;
        session.initMixer();
        session.initDeviceCallbacks();
    }

    void setVoiceCommunication(boolean enable) {
        setVoiceCommunicationImpl(handle, enable);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("Stage not released, releasing from finalizer");
                // The finalizer thread is not the main thread, so release posts its work, and the
                // handle is cleared only when that posted work runs.
                release();
            }
        } finally {
            super.finalize();
        }
    }

    private static class SessionWrapper extends Session {
        public SessionWrapper(Context context, long handle) {
            // The session takes the stage's native handle instead of creating its own, so both
            // release paths end at the same native object.
            super(context, null);
            this.handle = handle;
        }

        public @Override void
        attachDevice(@NonNull Device device) {
            super.attachDevice(device);
            StageAudioManager manager = StageAudioManager.getInstance(context);
            manager.registerPublishAudioDevice(device.getDescriptor());
        }

        public @Override void
        detachDevice(@NonNull Device device) {
            super.detachDevice(device);
            StageAudioManager manager = StageAudioManager.getInstance(context);
            manager.deregisterPublishAudioStream(device.getDescriptor());
        }

        public @Override void
        exchangeDevices(Device oldDevice, Device.Descriptor newDeviceDescriptor, @Nullable TypedLambda<Device> result) {
            super.exchangeDevices(oldDevice, newDeviceDescriptor, result);
            StageAudioManager manager = StageAudioManager.getInstance(context);
            // The new descriptor is registered before the old one is deregistered.
            manager.registerPublishAudioDevice(newDeviceDescriptor);
            manager.deregisterPublishAudioStream(oldDevice.getDescriptor());
        }

        @Override
        native void releaseImpl(long handle);
    }


    /*************** Public APIs accessed from both main and handler thread ***************/

    /**
     * Join the stage defined by the token passed to the constructor.
     * <p>
     * Listen for connect events from the {@link StageRenderer#onConnectionStateChanged(Stage, Stage.ConnectionState, BroadcastException)}  method.
     * <p>
     * Must be called on the main thread.
     *
     * @throws BroadcastException Thrown when called from another thread, after the stage was released,
     *                            or when the native join fails.
     */
    public void join() throws BroadcastException {
        // Throws ERROR_WRONG_THREAD off the main thread instead of posting, unlike the other
        // public calls.
        verifyOnHandler();
        if (this.handle == 0) {
            throw new BroadcastException(TAG, ErrorType.ERROR_INVALID_STATE, -1,
                                     "Calling join after Stage is destroyed", true);
        }
        Logging.d("Stage: Join");
        joinImpl(handle, this.token);
        stageAudioManager.onJoinStarted(this);
    }

    /**
     * Leave the stage.
     */
    public void leave() {
        // When called off the main thread, this posts and returns before leaving actually happens,
        // so errors are reported through onError instead of being thrown.
        runOnHandlerIfNeeded(() -> {
            if (this.handle == 0) {
                BroadcastException ex = new BroadcastException(TAG, ErrorType.ERROR_INVALID_STATE, -1,
                                                               "Calling leave after Stage is destroyed", true);
                onError(ex);
                return;
            }
            Logging.d("Stage: Leave");

            leaveImpl(handle);
        });
    }

    /**
     * Add a {@link StageRenderer}.
     * <p>
     * The renderer is brought up to date with the current connection state, participants and streams,
     * then receives all further stage events.
     *
     * @param renderer A custom renderer to render the stage state.
     */
    public void addRenderer(StageRenderer renderer) {
        runOnHandlerIfNeeded(() -> {
            // The replay runs before the renderer is added, and both run on the main thread. The
            // new renderer therefore gets the snapshot first and then only later events. Adding
            // the same renderer twice makes it receive every event twice.
            getNewRendererUpToSpeed(renderer);
            this.renderers.add(renderer);
        });
    }

    /**
     * Remove a {@link StageRenderer}.
     * <p>
     * <p>
     * The renderer will no longer be used in rendering of the stage.
     *
     * @param renderer A custom renderer to render the stage state.
     */
    public void removeRenderer(StageRenderer renderer) {
        // ArrayList.remove drops only the first occurrence of the renderer.
        runOnHandlerIfNeeded(() -> this.renderers.remove(renderer));
    }

    /**
     * Replace the current {@link Strategy} with a new one and refresh the stage with it.
     *
     * @param strategy A new Strategy instance intended to take effect.
     */
    public void replaceStrategy(Strategy strategy) {
        runOnHandlerIfNeeded(() -> {
            // A null strategy turns refreshStrategy into a no-op and keeps later joiners from
            // being announced to renderers.
            this.strategy = strategy;
            refreshStrategyInternal();
        });
    }

    /**
     * Calls the {@link Strategy} implementations once to decide publish and subscribe.
     */
    public void refreshStrategy() {
        runOnHandlerIfNeeded(() -> {
            refreshStrategyInternal();
        });
    }

    /*************** Private APIs accessed from the handler thread ***************/


    private void getNewRendererUpToSpeed(StageRenderer renderer) {
        // A disconnected stage has nothing to replay. After a disconnect the participant map has
        // been cleared.
        if (this.connectionState == ConnectionState.DISCONNECTED) {
            return;
        }
        renderer.onConnectionStateChanged(this, this.connectionState, null);

        // up to speed - streams and participants
        Iterator it = this.participantsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StageParticipant> pair = (Map.Entry<String, StageParticipant>) it.next();
            StageParticipant stageParticipant = pair.getValue();
            renderer.onParticipantJoined(this, stageParticipant.info);
            renderer.onParticipantPublishStateChanged(this, stageParticipant.info, stageParticipant.publishState);
            // Subscribe state is replayed only for remote participants, and streams only when the
            // list is not empty.
            if (!stageParticipant.info.isLocal) {
                renderer.onParticipantSubscribeStateChanged(this, stageParticipant.info, stageParticipant.subscribeState);
            }
            if (stageParticipant.streams.size() > 0) {
                renderer.onStreamsAdded(this, stageParticipant.info, stageParticipant.streams);
            }
        }
    }

    private void refreshStrategyInternal() {
        verifyOnHandler();
        Logging.d("Stage: refreshStrategy");
        if (this.strategy == null) {
            return;
        }

        Iterator it = this.participantsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StageParticipant> pair = (Map.Entry<String, StageParticipant>) it.next();
            StageParticipant stageParticipant = pair.getValue();

            // Remote participants: subscribe if allowed, and refresh subscribe states
            if (getLocalParticipant().canSubscribe() && !stageParticipant.info.isLocal) {
                stageParticipant.desiredSubscribeType = this.strategy.shouldSubscribeToParticipant(this, stageParticipant.info);
                updateSubscribeStateIfNecessary(stageParticipant);
            }

            // Local participant: if allowed, refresh publishing
            if (getLocalParticipant().canPublish() && stageParticipant.info.isLocal) {
                // Publish or unpublish is requested before the published streams are updated. The
                // join path in onJoinedStage uses the opposite order.
                boolean shouldPublish = strategy.shouldPublishFromParticipant(this, stageParticipant.info);
                if (shouldPublish) {
                    Logging.d("Stage: refreshStrategy - publish");
                    publishImpl(handle);
                } else {
                    Logging.d("Stage: refreshStrategy - unpublish");
                    unpublishImpl(handle);
                }
                List<LocalStageStream> streams = strategy.stageStreamsToPublishForParticipant(this, stageParticipant.info);
                // A null list from the strategy is treated as empty, so every currently published
                // stream is detached and reported as removed.
                if (streams == null) {
                    streams = new ArrayList<>();
                }
                updateStreamsToPublish(stageParticipant, streams);
            }
        }
    }

    @Override
    public void release() {
        // compareAndSet lets only the first call do the release. Later calls, including the one
        // from finalize, do nothing.
        if (this.closed.compareAndSet(false, true)) {
            runOnHandlerIfNeeded(() -> {
                Logging.d("Stage: release");
                // Drops every pending posted native event for this stage, so no callback runs
                // against a session that is being released.
                this.handler.removeCallbacksAndMessages(null);
                stageAudioManager.deregisterStageObject(this);
                this.session.release();
                // A zero handle marks the stage as released. join throws on it, leave reports an
                // error through onError, and finalize skips the release.
                this.handle = 0;
            });
        }
    }

    /*************** Private event callbacks from native ***************/

    private void onConnectionStateChanged(ConnectionState state, BroadcastException error) {
        handler.post(() -> {
            Logging.d("Stage: onConnectionStateChanged " + state.name());

            // Cleanup runs before the new state is stored and before renderers hear of it. On
            // disconnect, renderers therefore get stream-removed and participant-left events
            // first, then the DISCONNECTED change.
            if (state == ConnectionState.DISCONNECTED) {
                unwrapAllAttachedEntities();
            }

            // Renderers are skipped only when the state is unchanged and there is no error. A
            // repeated state that carries an error is still reported.
            if (!(this.connectionState == state && error == null)) {
                this.connectionState = state;

                for (StageRenderer renderer : this.renderers) {
                    renderer.onConnectionStateChanged(this, state, error);
                }
            }
        });
    }

    private void onJoinedStage(ParticipantInfo info) {
        handler.post(() -> {
            Logging.d("Stage: onJoinedStage " + info.participantId);
            // Membership and stream events are dropped unless the stage is CONNECTED. Stats events
            // further below have no such check.
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            assert(!this.participantsMap.containsKey(info.participantId));
            StageParticipant stageParticipant = new StageParticipant(info);
            this.participantsMap.put(info.participantId, stageParticipant);
            // With no strategy, the participant is still recorded but renderers are not told it
            // joined.
            if (this.strategy == null) {
                return;
            }

            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantJoined(this, info);
            }

            // Local participant: publish the streams returned by the strategy if it wants to publish
            if (stageParticipant.canPublish()) {
                boolean shouldPublish = this.strategy.shouldPublishFromParticipant(this, stageParticipant.info);
                if (shouldPublish) {
                    List<LocalStageStream> streams = this.strategy.stageStreamsToPublishForParticipant(this, stageParticipant.info);
                    if (streams == null) {
                        streams = new ArrayList<>();
                    }

                    updateStreamsToPublish(stageParticipant, streams);
                    Logging.d("Stage: onJoinedStage publish");
                    publishImpl(handle);
                }
            }
        });
    }

    private void onParticipantJoined(ParticipantInfo info) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantJoined " + info.participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            assert(!this.participantsMap.containsKey(info.participantId));
            StageParticipant stageParticipant = new StageParticipant(info);
            this.participantsMap.put(info.participantId, stageParticipant);
            if (this.strategy == null) {
                return;
            }

            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantJoined(this, info);
            }

            // Determine the local participant's subscribe preference for this participant
            if (getLocalParticipant().canSubscribe()) {
                stageParticipant.desiredSubscribeType = this.strategy.shouldSubscribeToParticipant(this, stageParticipant.info);
            }
        });
    }

    private void onParticipantLeft(String participantId) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantLeft " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }
            // Cleanup runs while the participant is still in the map. It is removed only
            // afterwards.
            this.participantLeftCleanUp(stageParticipant);
            this.participantsMap.remove(participantId);
        });
    }

    private void onStreamsAdded(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsAdded " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }

            // Known mute and stop flags are applied before renderers see the new streams.
            // Renderers then get a read-only list holding only this batch.
            for (StageStream stream : streams) {
                if (stream instanceof AudioStageStream) {
                    if (stageParticipant.audioMuted) {
                        stream.setMutedInternal(true);
                    }
                }
                if (stream instanceof ImageStageStream) {
                    if (stageParticipant.videoStopped) {
                        stream.setMutedInternal(true);
                    }
                }
            }
            stageParticipant.streams.addAll(Arrays.asList(streams));
            List<StageStream> streamsList = Collections.unmodifiableList(Arrays.asList(streams));
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsAdded(this, stageParticipant.info, streamsList);
            }
        });
    }

    private void onStreamsRemoved(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsRemoved " + participantId);
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }
            List<StageStream> streamList = Arrays.asList(streams);
            stageParticipant.streams.removeAll(streamList);
            removeStreams(stageParticipant.info, streamList);
        });
    }

    private void onPublishStateChanged(PublishState state) {
        handler.post(() -> {
            Logging.d("Stage: onPublishStateChanged " + state.name());
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            // getLocalParticipant throws IllegalStateException if the local participant is not in
            // the map.
            StageParticipant stageParticipant = this.getLocalParticipant();

            // When the local user publishes, re-apply the configuration on each stream.
            if (state == PublishState.PUBLISHED) {
                for (StageStream stream : stageParticipant.streams) {
                    if (stream instanceof ImageLocalStageStream) {
                        ImageLocalStageStream imgStream = (ImageLocalStageStream) stream;
                        imgStream.setVideoConfiguration(imgStream.getVideoConfiguration());
                    } else if (stream instanceof AudioLocalStageStream) {
                        AudioLocalStageStream aoStream = (AudioLocalStageStream) stream;
                        aoStream.setAudioConfiguration(aoStream.getAudioConfiguration());
                    }
                }
            }

            emitPublishStateChangeIfNecessary(stageParticipant, state);
        });
    }

    private void onParticipantStateChanged(String participantId, PublishState state, boolean audioMuted, boolean videoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantStateChanged " + participantId + " to " + state.name() + " with {audioMuted = " + audioMuted + " videoStopped = " + videoMuted + " }");
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }

            // The publish state is stored before updateSubscribeStateIfNecessary runs, because
            // that method acts only on PUBLISHED.
            emitPublishStateChangeIfNecessary(stageParticipant, state);
            emitStreamMutedChangeIfNecessary(stageParticipant, audioMuted, videoMuted);
            updateSubscribeStateIfNecessary(stageParticipant);
        });
    }

    private void onParticipantSubscribeStateChanged(String participantId, SubscribeState state) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantSubscribeStateChanged " + participantId + " to " + state.name());
            if (this.connectionState != ConnectionState.CONNECTED) {
                return;
            }
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }

            stageParticipant.subscribeState = state;
            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantSubscribeStateChanged(this, stageParticipant.info, state);
            }
        });
    }

    private void onRTCStats(String participantId, boolean isAudio, Map<String, Map<String, String>> statsMap) {
        handler.post(() -> {
            Logging.d("Stage: onRTCStats " + participantId);
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null) {
                return;
            }
            for (StageStream stream : stageParticipant.streams) {
                // Stats go only to streams whose type matches isAudio. Streams of any other type
                // ignore them.
                if (stream.getStreamType() == StageStream.Type.AUDIO && isAudio) {
                    stream.processRTCStats(statsMap);
                } else if (stream.getStreamType() == StageStream.Type.VIDEO && !isAudio) {
                    stream.processRTCStats(statsMap);
                }
            }
        });
    }

    private void onLocalAudioStats(String participantId, LocalAudioStats localAudioStats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalAudioStats " + participantId);
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            // Local stats are ignored for remote participants, and the remote stats methods below
            // ignore the local one.
            if (stageParticipant == null || !stageParticipant.info.isLocal) {
                return;
            }
            for (StageStream stream : stageParticipant.streams) {
                if (stream.getStreamType() != StageStream.Type.AUDIO) {
                    continue;
                }
                stream.processLocalAudioStats(localAudioStats);
            }
        });
    }

    private void onLocalVideoStats(String participantId, LocalVideoStats[] localVideoStats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalVideoStats " + participantId);
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null || !stageParticipant.info.isLocal) {
                return;
            }
            for (StageStream stream : stageParticipant.streams) {
                if (stream.getStreamType() != StageStream.Type.VIDEO) {
                    continue;
                }
                stream.processLocalVideoStats(Arrays.asList(localVideoStats));
            }
        });
    }

    private void onRemoteAudioStats(String participantId, RemoteAudioStats remoteAudioStats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteAudioStats " + participantId);
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null || stageParticipant.info.isLocal) {
                return;
            }
            for (StageStream stream : stageParticipant.streams) {
                if (stream.getStreamType() != StageStream.Type.AUDIO) {
                    continue;
                }
                stream.processRemoteAudioStats(remoteAudioStats);
            }
        });
    }

    private void onRemoteVideoStats(String participantId, RemoteVideoStats remoteVideoStats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteVideoStats " + participantId);
            StageParticipant stageParticipant = this.participantsMap.get(participantId);
            if (stageParticipant == null || stageParticipant.info.isLocal) {
                return;
            }
            for (StageStream stream : stageParticipant.streams) {
                if (stream.getStreamType() != StageStream.Type.VIDEO) {
                    continue;
                }
                stream.processRemoteVideoStats(remoteVideoStats);
            }
        });
    }

    private void onError(BroadcastException exception) {
        handler.post(() -> {
            Logging.e(exception.getDetail());
            for (StageRenderer renderer : this.renderers) {
                renderer.onError(exception);
            }
        });
    }

    private void onAnalyticsEvent(@NonNull String eventName, @NonNull String jsonData) {
        handler.post(() -> {
            Logging.d("Stage: onAnalyticsEvent " + eventName + " " + jsonData);
            for (StageRenderer renderer : this.renderers) {
                // Analytics events reach only renderers that implement AnalyticsStageRenderer.
                if (renderer instanceof AnalyticsStageRenderer) {
                    ((AnalyticsStageRenderer)renderer).onAnalyticsEvent(eventName, jsonData);
                }
            }
        });
    }



    /*************** Private functions accessed from the handler thread ONLY ***************/

    @NonNull
    private StageParticipant getLocalParticipant() {
        verifyOnHandler();
        StageParticipant stageParticipant = null;
        Iterator it = this.participantsMap.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, StageParticipant> pair = (Map.Entry<String, StageParticipant>) it.next();
            StageParticipant participant = pair.getValue();
            if (participant.info.isLocal) {
                stageParticipant = participant;
                break;
            }
        }
        if (stageParticipant == null) {
            throw new IllegalStateException("No local participant found");
        }
        return stageParticipant;
    }

    private void emitPublishStateChangeIfNecessary(StageParticipant stageParticipant, PublishState newPublishState) {
        verifyOnHandler();
        // The first report always goes out, even when the new value equals the participant's
        // stored publish state.
        if (stageParticipant.publishState != newPublishState || !stageParticipant.hasReportedPublishStateAtLeastOnce) {
            stageParticipant.publishState = newPublishState;
            stageParticipant.hasReportedPublishStateAtLeastOnce = true;
            for (StageRenderer renderer : this.renderers) {
                renderer.onParticipantPublishStateChanged(this, stageParticipant.info, stageParticipant.publishState);
            }
        }
    }

    private void emitStreamMutedChangeIfNecessary(StageParticipant stageParticipant, boolean newAudioMuted, boolean newVideoStopped) {
        verifyOnHandler();
        List<StageStream> mutedStreams = new ArrayList<>();
        for (StageStream stream : stageParticipant.streams) {
            // The stored flags are compared before they are overwritten, so only streams whose
            // mute flag actually flips get reported. No callback is sent when neither flag
            // changes.
            if (stream instanceof AudioStageStream && stageParticipant.audioMuted != newAudioMuted) {
                stream.setMutedInternal(newAudioMuted);
                mutedStreams.add(stream);
            }
            if (stream instanceof ImageStageStream && stageParticipant.videoStopped != newVideoStopped) {
                stream.setMutedInternal(newVideoStopped);
                mutedStreams.add(stream);
            }
        }
        // The flags are stored even when the participant has no streams yet. onStreamsAdded later
        // uses them to mute streams that arrive afterwards.
        stageParticipant.audioMuted = newAudioMuted;
        stageParticipant.videoStopped = newVideoStopped;
        if (!mutedStreams.isEmpty()) {
            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsMutedChanged(this, stageParticipant.info, mutedStreams);
            }
        }
    }

    private void unwrapAllAttachedEntities() {
        verifyOnHandler();
        // The map is cleared only after the loop. Removing entries during iteration would break
        // the iterator.
        Iterator it = this.participantsMap.entrySet().iterator();
        while (it.hasNext()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, StageParticipant> pair = (Map.Entry<String, StageParticipant>) it.next();
            StageParticipant stageParticipant = pair.getValue();
            participantLeftCleanUp(stageParticipant);
        }
        this.participantsMap.clear();
    }

    private void participantLeftCleanUp(StageParticipant stageParticipant) {
        if (!stageParticipant.streams.isEmpty()) {
            // Devices are detached only for a participant that can publish. Streams of other
            // participants only lose their handle.
            if (stageParticipant.canPublish()) {
                for (StageStream stream : stageParticipant.streams) {
                    this.session.detachDevice(stream.getDevice());
                }
            }
            // This must run before clear, because it iterates this same list.
            removeStreams(stageParticipant.info, stageParticipant.streams);
            stageParticipant.streams.clear();
        }
        // Renderers see NOT_PUBLISHED before onParticipantLeft.
        emitPublishStateChangeIfNecessary(stageParticipant, PublishState.NOT_PUBLISHED);
        boolean wasSubscribed = stageParticipant.subscribeState != SubscribeState.NOT_SUBSCRIBED;
        stageParticipant.subscribeState = SubscribeState.NOT_SUBSCRIBED;
        for (StageRenderer renderer : this.renderers) {
            if (wasSubscribed) {
                renderer.onParticipantSubscribeStateChanged(this, stageParticipant.info, SubscribeState.NOT_SUBSCRIBED);
            }
            renderer.onParticipantLeft(this, stageParticipant.info);
        }
    }

    private void removeStreams(ParticipantInfo participantInfo, List<StageStream> streams) {
        for (StageStream stream : streams) {
            stream.setHandle(0);
        }
        List<StageStream> streamsList = Collections.unmodifiableList(streams);
        for (StageRenderer renderer : this.renderers) {
            renderer.onStreamsRemoved(this, participantInfo, streamsList);
        }
    }

    private void updateSubscribeStateIfNecessary(StageParticipant stageParticipant) {
        verifyOnHandler();
        if (!getLocalParticipant().canSubscribe()) {
            return;
        }

        // No subscribe action is taken until the remote participant reports PUBLISHED. For that
        // reason onParticipantJoined only records the desired type, and onParticipantStateChanged
        // triggers the call.
        if (stageParticipant.publishState != PublishState.PUBLISHED) {
            return;
        }

        SubscribeType desiredSubscribeType = stageParticipant.desiredSubscribeType;
        // subscribeImpl is called for every type other than NONE, and video is then paused or
        // resumed. A null type also passes this test: subscribeImpl runs, but neither video call
        // does.
        if (desiredSubscribeType != SubscribeType.NONE) {
            Logging.d("Stage: updateSubscribeStateIfNecessary - subscribing to " + stageParticipant.info.participantId);
            subscribeImpl( handle, stageParticipant.info.participantId);
            if (desiredSubscribeType == SubscribeType.AUDIO_ONLY) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - pausing " + stageParticipant.info.participantId);
                pauseVideoImpl(handle, stageParticipant.info.participantId);
            } else if (desiredSubscribeType == SubscribeType.AUDIO_VIDEO) {
                Logging.d("Stage: updateSubscribeStateIfNecessary - unpausing " + stageParticipant.info.participantId);
                resumeVideoImpl(handle, stageParticipant.info.participantId);
            }
        } else if (desiredSubscribeType == SubscribeType.NONE) {
            Logging.d("Stage: updateSubscribeStateIfNecessary - unsubscribing from " + stageParticipant.info.participantId);
            unsubscribeImpl(handle, stageParticipant.info.participantId);
        }
    }

    private void updateStreamsToPublish(StageParticipant stageParticipant, List<LocalStageStream> streamsToPublish) {
        verifyOnHandler();
        // Validate streamsToPublish
        int audioStreamCount = 0;
        int videoStreamCount = 0;
        for (LocalStageStream stream : streamsToPublish) {
            if (stream instanceof AudioLocalStageStream) {
                audioStreamCount++;
            } else if (stream instanceof ImageLocalStageStream) {
                videoStreamCount++;
            }

            // The check runs inside the loop, so it throws at the first second audio or second
            // video stream, before any handle, device or callback is touched. Streams of any other
            // class are not counted.
            if (audioStreamCount > 1 || videoStreamCount > 1) {
                throw new BroadcastException("StrategyArbiter", ErrorType.ERROR, 0, "more than one audio stream or video stream", false);
            }
        }

        List<LocalStageStream> newStreams = new ArrayList<>();
        List<StageStream> oldStreams = new ArrayList<>(stageParticipant.streams);

        List<LocalStageStream> streamsToAttach = new ArrayList<>();

        // Step 1: Attach streams / determine if exchangeable
        for (LocalStageStream stream : streamsToPublish) {
            stream.setHandle(this.handle);
            // Re-applies the stream's current mute, video and audio settings after its handle has
            // been set.
            stream.setMuted(stream.getMuted());
            stream.setVideoConfiguration(stream.getVideoConfiguration());
            stream.setAudioConfiguration(stream.getAudioConfiguration());
            Device.Descriptor.DeviceType streamDeviceType = stream.getDevice().getDescriptor().type;

            // Search existing streams first and determine if exchange is required
            StageStream existingStreamOfSameType = null;
            boolean isExactSameDevice = false;
            for (StageStream oldStream : oldStreams) {
                Device.Descriptor.DeviceType oldDeviceType = oldStream.getDevice().getDescriptor().type;
                if ( oldDeviceType == streamDeviceType ) {
                    existingStreamOfSameType = oldStream;
                    isExactSameDevice = oldStream.getDevice().getDescriptor().urn.equals(stream.getDevice().getDescriptor().urn);
                    // Each old stream can pair with at most one new stream of the same device
                    // type. Breaking right after the removal keeps the for-each loop from touching
                    // the modified list, which would otherwise throw
                    // ConcurrentModificationException.
                    oldStreams.remove(oldStream); // Don't iterate over this old stream anymore
                    break;
                }
            }
            // A same-type stream on a different device is swapped in place with exchangeDevices
            // rather than detached and attached again. When the device URN matches, nothing is
            // attached and the stream is simply kept.
            if (!isExactSameDevice && existingStreamOfSameType != null) {
                Logging.d("Stage: updateStreamsToPublish - exchanging " + existingStreamOfSameType.getDevice().getDescriptor().friendlyName + " for " + stream.getDevice().getDescriptor().friendlyName);
                try {
                    session.exchangeDevices(existingStreamOfSameType.getDevice(), stream.getDevice().getDescriptor(), null);
                    newStreams.add(stream);
                } catch (BroadcastException e) {
                    // On ERROR_INVALID_PARAMETER the old stream goes back into oldStreams, so Step
                    // 2 detaches it, and the new stream is attached in Step 4. Any other error is
                    // sent to renderers through onError, and the stream is left out of newStreams.
                    if (e.getError() == ErrorType.ERROR_INVALID_PARAMETER) {
                        // Failed to exchange, ensure new stream gets attached and keep the old stream around
                        oldStreams.add(existingStreamOfSameType);
                        streamsToAttach.add(stream);
                    } else {
                        onError(e);
                    }
                }
            } else if (!isExactSameDevice) {
                // Add stream if it's not attached already
                streamsToAttach.add(stream);
            } else {
                // No attach necessary, but make sure we include in future callbacks
                newStreams.add(stream);
            }

            stream.setParticipantInfo(stageParticipant.info);
        }

        // Step 2: Detach any old streams no longer in use
        for (StageStream oldStream : oldStreams) {
            oldStream.setHandle(0);
            Logging.d("Stage: updateStreamsToPublish - detaching " + oldStream.getDevice().getDescriptor().friendlyName);
            session.detachDevice(oldStream.getDevice());
        }

        // Step 3: emit removed callbacks for removed stream
        List<StageStream> listRemoved = new ArrayList<>();
        // Streams are compared by identity with ==. A stream is reported as removed only when the
        // strategy no longer returns that same object, even if an equal stream is returned.
        for (StageStream stream : stageParticipant.streams) {
            boolean found = false;
            for(LocalStageStream streamPublish : streamsToPublish) {
                if ( streamPublish == stream ) {
                    found = true;
                    break;
                }
            }
            if ( found == false ) {
                listRemoved.add(stream);
            }
        }
        if (!listRemoved.isEmpty()) {
            List<StageStream> streamsList = Collections.unmodifiableList(listRemoved);

            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsRemoved(this, stageParticipant.info, streamsList);
            }
        }

        // Step 4: attach streams
        for (LocalStageStream stream : streamsToAttach) {
            Logging.d("Stage: updateStreamsToPublish - attaching " + stream.getDevice().getDescriptor().friendlyName);
            try {
                session.attachDevice(stream.getDevice());
                session.mixer.bind(stream.getDevice(), "default");
                newStreams.add(stream);
            } catch (BroadcastException e) {
                onError(e);
            }
        }

        // Step 5: emit added for added streams
        List<StageStream> listAdded = new ArrayList<>();
        // This compares against the participant's previous list, so only objects that were not
        // there before are reported as added. A stream whose attach failed in Step 4 is absent
        // from newStreams and is never reported.
        for (LocalStageStream stream : newStreams) {
            boolean found = false;
            for(StageStream streamPublish : stageParticipant.streams) {
                if ( stream == streamPublish ) {
                    found = true;
                    break;
                }
            }
            if ( found == false ) {
                listAdded.add(stream);
            }
        }
        if (!listAdded.isEmpty()) {
            List<StageStream> streamsList = Collections.unmodifiableList(listAdded);

            for (StageRenderer renderer : this.renderers) {
                renderer.onStreamsAdded(this, stageParticipant.info, streamsList);
            }
        }

        // Step 6: apply new streams to stageParticipant
        stageParticipant.streams.clear();
        stageParticipant.streams.addAll(newStreams);
    }

    private void verifyOnHandler() {
        // The handler runs on the main looper, so the "handler thread" is always the main thread.
        if (this.handler.getLooper().getThread() != Thread.currentThread()) {
            throw new BroadcastException(TAG,
                    ErrorType.ERROR_WRONG_THREAD, 0,
                    "API called from a thread other than the required Handler", true);
        }
    }

    private void runOnHandlerIfNeeded(Runnable runnable) {
        // On the main thread this runs at once, in the caller's stack. From any other thread it is
        // queued, and the call returns first.
        if (this.handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }


    /*************** JNI ***************/

    static {
        // The library is loaded when the class is initialized, before any native method can be
        // called.
        Platform.loadBroadcastLibrary();
    }

    private native long instantiate(Context context,
                                    String mainAppDataDirectory,
                                    StageConfiguration conf,
                                    String logLevel);

    // throws BroadcastException
    private native void joinImpl(long ref, String stageTokenValue) throws BroadcastException;
    private native void leaveImpl(long ref);
    private native boolean publishImpl(long ref);
    private native boolean subscribeImpl(long ref, String participantId);
    private native void unpublishImpl(long ref);
    private native void unsubscribeImpl(long ref, String participantId);
    private native void pauseVideoImpl(long ref, String participantId);
    private native void resumeVideoImpl(long ref, String participantId);


    /**
     * This static handler is separate from the per-stage handler, so a stage's
     * removeCallbacksAndMessages cannot cancel the shared cleanup.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable mainCleanRunnable = Stage::cleanupOnMainThread;

    // Schedules a single native cleanup pass on the main thread
    private static void callCleanupOnMainThread() {
        // Removing the runnable before posting it merges repeated requests into one pending
        // cleanup run.
        mainHandler.removeCallbacks(mainCleanRunnable);
        mainHandler.post(mainCleanRunnable);
    }

    private void initAudio() {
        this.stageAudioManager.initStageAudio(this);
    }

    static private native void cleanupOnMainThread();

    private native void setVoiceCommunicationImpl(long handle, boolean enable);
}
