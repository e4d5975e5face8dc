/*
 * Plays one stream over WebRTC by running all session work on a private handler thread. play()
 * lazily creates a PeerSession, which builds the factory and peer connection, creates and applies
 * an SDP offer, posts it as JSON to the stream's host, and applies the returned answer. Progress
 * reaches the PlayerListener as PlayerEvent logs (CREATED, TRACK_ADDED, STARTED, STATS, STOPPED)
 * and failures as QNError values. A self-reposting StatsPoller shares the session and the stopped
 * flag with the public methods. release() sets stopped, queues the teardown, waits up to five
 * seconds for it and then quits the looper.
 */
package com.qiniu.droid.rtplayer.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtplayer.QNDecodeMode;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerStats;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.util.HttpRequest;
import com.qiniu.droid.rtplayer.util.RTPlayerLog;
import com.qiniu.droid.rtplayer.util.Sync;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRtcPlayer {
    private Context context;
    private QNRTPlayerSetting setting;
    private Handler handler;
    private PlayerListener listener;
    /**
     * Minimum gap in milliseconds between STATS events; while it is zero or less, the default, the
     * poller skips stats collection entirely.
     */
    private long statsInterval;
    /**
     * Created by the first play() task and reused by later ones; it is only read or replaced
     * inside tasks that run on the handler thread.
     */
    private PeerSession session;
    /**
     * Set by release() so the StatsPoller stops reposting itself; play() clears it again.
     */
    private boolean stopped;

    public WebRtcPlayer(Context context, QNRTPlayerSetting setting, PlayerListener listener) {
        this.context = context;
        this.setting = setting;
        this.listener = listener;

        // One looper thread serializes the work, so tasks from play(), stop(), release() and the
        // poller run one at a time in the order they were posted.
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The stats loop starts at once and reposts itself every second, even before any session
        // exists.
        handler.post(new StatsPoller());
    }

    public void play(QNRTPlayerUrl playUrl) {
        stopped = false;
        // Session creation and the blocking SDP and HTTP exchange run on the handler thread, so
        // play() returns immediately.
        handler.post(() -> {
            if (session == null) {
                session = new PeerSession();
            }
            // playStream disposes any earlier peer connection before building a new one, so a
            // second play() restarts playback on the same factory instead of adding a stream.
            session.playStream(playUrl.getURL(), playUrl.isHttpPost());
        });
    }

    /**
     * Read by the next poll; because polls come every 1000 ms, a value below that still gives at
     * most about one STATS event per poll.
     */
    public void setStatsInterval(long intervalMillis) {
        this.statsInterval = intervalMillis;
    }

    /**
     * Disposes only the peer connection, keeping the factory, EGL context and audio module for a
     * later play(). STOPPED is sent even when no connection was open, but nothing happens if
     * play() never ran.
     */
    public void stop() {
        handler.post(() -> {
            if (session != null) {
                session.stop();
            }
        });
    }

    public void release() {
        // Setting the flag first makes the poller exit on its next tick instead of polling a
        // session being torn down.
        stopped = true;
        handler.post(() -> {
            if (session != null) {
                session.release();
            }
        });
        // Waits for the teardown task above, up to 5000 ms, so WebRTC objects are freed before the
        // looper stops; quit() then drops whatever is still queued.
        waitForHandler(5000);
        handler.getLooper().quit();
    }

    // Blocks until the handler has run the tasks queued before this call, or until the timeout passes.
    private boolean waitForHandler(long maxWaitMillis) {
        final Object waitDoneLock = new Object();
        final Runnable waitDone = new Runnable() {
            @Override
            public void run() {
                synchronized (waitDoneLock) {
                    waitDoneLock.notifyAll();
                }
            }
        };
        // Holding the lock while posting means waitDone cannot notify before wait() releases it,
        // so the notification cannot be lost and leave the caller sleeping the full timeout.
        synchronized (waitDoneLock) {
            handler.post(waitDone);
            try {
                waitDoneLock.wait(maxWaitMillis);
                // Removing the callback keeps a still-queued waitDone from running after a
                // timeout; the method returns true both on completion and on timeout.
                handler.removeCallbacks(waitDone);
                return true;
            } catch (InterruptedException e) {
                RTPlayerLog.info("waitDone interrupted");
                return false;
            }
        }
    }

    /**
     * Ticks every intervalMs on the handler thread; collection is skipped while statsInterval is
     * not positive or no session exists, but the loop keeps running until stopped is set.
     */
    private class StatsPoller implements Runnable {
        long intervalMs = 1000;

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            if (statsInterval > 0 && session != null) {
                session.pollStats();
            }
            handler.postDelayed(this, intervalMs);
        }
    }

    /**
     * Owns the WebRTC objects of one player and observes its peer connection; its own methods are
     * called from handler tasks, while the observer callbacks come from WebRTC.
     */
    private class PeerSession implements PeerConnection.Observer {
        final EglBase eglBase;
        PeerConnectionFactory factory;
        JavaAudioDeviceModule audioModule;
        PeerConnection peerConnection;
        /**
         * True from the start of disposal until a new connection is created, so ICE changes caused
         * by a deliberate teardown are not reported as errors.
         */
        boolean disposing;
        StatsCollector statsCalculator;
        /**
         * Wall-clock time of the last STATS event; starting at zero lets the first complete report
         * go out at once.
         */
        long lastStatsTime;

        PeerSession() {
            eglBase = EglBase.create();
            statsCalculator = new StatsCollector();
            // The listener receives the EGL context before any track exists; the same context
            // later backs the hardware decoder factory.
            listener.onLog(new PlayerEvent(PlayerEvent.CREATED, new PlayerEvent.Payload<>(getEglContext())));

            audioModule = JavaAudioDeviceModule.builder(context)
                    .setUseCommunicationMode(false)
                    .createAudioDeviceModule();
        }

        EglBase.Context getEglContext() {
            return eglBase.getEglBaseContext();
        }

        /**
         * Called lazily by createPeerConnection when a session first needs a connection; it
         * initializes the WebRTC globals before building this session's factory.
         */
        void createFactory() {
            String fieldTrials = "";
            // Field trials are passed as Name/Enabled/ pairs joined into one string.
            fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe" + "/Enabled/";

            /* Setup PeerConnectionFactory.InitializationOptions */
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .setFieldTrials(fieldTrials)
                    .createInitializationOptions();

            /* Initialize PeerConnectionFactory globals */
            PeerConnectionFactory.initialize(initializationOptions);

            PeerConnectionFactory.Options factoryOptions = null;

            /* Create a new PeerConnectionFactory instance. */
            PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();

            // 设置解码端为硬解
            if (setting.getDecodeMode() == QNDecodeMode.HARDWARE) {
                RTPlayerLog.info("use hardware decode.");
                builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(getEglContext()));
            }

            // Only hardware mode installs a decoder factory, built on the shared EGL context; any
            // other mode leaves the builder's default.
            builder.setAudioDeviceModule(audioModule);
            builder.setOptions(factoryOptions);
            factory = builder.createPeerConnectionFactory();
            if (setting.getLogLevel() != null) {
                // The player log level maps to a WebRTC severity by ordinal, so both enums must
                // list their levels in the same order; a null level leaves WebRTC logging
                // untouched.
                Logging.enableLogToDebugOutput(Logging.Severity.values()[setting.getLogLevel().ordinal()]);
            }

            RTPlayerLog.info("Peer connection factory created.");
        }

        /**
         * Returns whether the factory produced a connection.
         */
        boolean createPeerConnection() {
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();

            if (factory == null) {
                createFactory();
            }

            RTPlayerLog.debug("create =>");
            // Disposing first keeps at most one connection per session; disposing is cleared only
            // once the replacement exists.
            disposePeerConnection();
            // No STUN or TURN servers are configured, so only locally gathered candidates are
            // offered.
            PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(iceServers);
            // Max-bundle carries audio and video over a single transport.
            conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            conf.keyType = PeerConnection.KeyType.ECDSA;
            conf.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            peerConnection = factory.createPeerConnection(conf, this);
            disposing = false;
            RTPlayerLog.debug("create " + peerConnection + " <=");
            return peerConnection != null;
        }

        void stop() {
            RTPlayerLog.info("stop =>");
            disposePeerConnection();
            listener.onLog(new PlayerEvent(PlayerEvent.STOPPED, new PlayerEvent.Payload<>(true)));
        }

        /**
         * Tears down in dependency order: the connection before the factory, then the EGL context
         * and audio module the factory was built with.
         */
        void release() {
            RTPlayerLog.info("release =>");

            disposePeerConnection();
            if (factory != null) {
                factory.dispose();
            }
            eglBase.release();

            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();

            audioModule.release();
            context = null;
        }

        /**
         * Only logs when no connection exists, so stop(), release() and createPeerConnection can
         * call it unconditionally.
         */
        void disposePeerConnection() {
            if (peerConnection != null) {
                disposing = true;
                peerConnection.dispose();
                peerConnection = null;
            }

            RTPlayerLog.info("dispose <=");
        }

        /**
         * Blocks the handler thread at each SDP step until WebRTC calls back. Errors are 20001 for
         * no HTTP response, 20004 for unparsable JSON, 20002, 20003 or 20004 for a nonzero code,
         * and 20005 for an SDP step that fails or whose wait is interrupted.
         */
        void playStream(String stream, boolean isHttpPost) {
            createPeerConnection();

            Sync.Result<SessionDescription> offerResult = null;
            try {
                offerResult = createOffer(createOfferConstraints());
            } catch (InterruptedException e) {
                listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, e.getMessage()));
                RTPlayerLog.error("e: " + e.getMessage());
                return;
            }
            // A null value after the wait means onCreateFailure fired instead of onCreateSuccess.
            if (offerResult.value == null) {
                listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, "createOffer failed"));
                return;
            }
            RTPlayerLog.info("createOffer: " + offerResult.value.description);

            RTPlayerLog.info("setLocalDescription");
            try {
                if (setLocalDescription(offerResult.value).value == null) {
                    listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, "setLocalDescription failed"));
                    return;
                }
            } catch (InterruptedException e) {
                listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, e.getMessage()));
                RTPlayerLog.error("e: " + e.getMessage());
                return;
            }

            String apiUrl = buildPlayUrl(stream, isHttpPost);
            // The body carries the local offer SDP and the original stream URL; api is null, so
            // that key is omitted, and tid is never written.
            String requestBody = buildRequestBody(
                    null,
                    offerResult.value.description,
                    stream,
                    null
            );
            HttpRequest httpRequest = new HttpRequest("POST", apiUrl, requestBody);
            httpRequest.setContentType("application/json; charset=utf-8");
            String response = httpRequest.send(false);
            RTPlayerLog.info("post: " + apiUrl + "; request: " + requestBody + "; with response: " + response);
            // A null response is reported as a network error together with the request's own error
            // message.
            if (response == null) {
                listener.onError(new QNError(QNError.QN_NETWORK_ERROR, "No response from " + apiUrl + "; " + httpRequest.getErrorMessage()));
                return;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                listener.onError(new QNError(QNError.QN_PLAY_REQUEST_FAILED, "Response format error " + response));
                RTPlayerLog.error("e: " + e.getMessage());
                return;
            }

            // optInt gives 0 when code is absent, so a reply without a code counts as success.
            int code = jsonObject.optInt("code");
            if (code != 0) {
                listener.onError(new QNError(toErrorCode(code), "Response error: " + response));
                return;
            }
            // A missing sdp key yields an empty string, which is still passed on as the answer.
            String remoteSdp = jsonObject.optString("sdp");

            try {
                if (setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp)).value == null) {
                    listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, "setRemoteDescription failed: " + response));
                    return;
                }
            } catch (InterruptedException e) {
                listener.onError(new QNError(QNError.QN_DESCRIPTION_ERROR, e.getMessage()));
                RTPlayerLog.error("e: " + e.getMessage());
                return;
            }
            RTPlayerLog.info("setRemoteDescription: " + remoteSdp);

            // STARTED means the answer was applied; media may still be connecting, and an ICE
            // failure arrives later through onIceConnectionChange.
            listener.onLog(new PlayerEvent(PlayerEvent.STARTED, new PlayerEvent.Payload<>(true)));
        }

        /* Tools */
        MediaConstraints createOfferConstraints() {
            // Asks to receive both audio and video; no local tracks are ever added, so nothing is
            // sent.
            MediaConstraints constraints = new MediaConstraints();
            boolean useAudio = true;
            boolean useVideo = true;
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", useAudio ? "true" : "false"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", useVideo ? "true" : "false"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            return constraints;
        }

        /**
         * The value stays null on failure; latch.await() has no timeout, so the handler thread
         * waits until WebRTC calls back.
         */
        Sync.Result<SessionDescription> createOffer(final MediaConstraints constraints) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final Sync.Result<SessionDescription> result = new Sync.Result<>();
            peerConnection.createOffer(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sessionDescription) {
                    result.value = sessionDescription;
                    latch.countDown();
                }

                @Override public void onCreateFailure(String error) {
                    latch.countDown();
                }

                @Override public void onSetSuccess() {
                }

                @Override public void onSetFailure(String error) {
                }
            }, constraints);
            latch.await();

            return result;
        }

        /**
         * The value is true on success and stays null on failure, which is what playStream tests.
         */
        Sync.Result<Boolean> setLocalDescription(final SessionDescription sessionDescription) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final Sync.Result<Boolean> result = new Sync.Result<>();
            peerConnection.setLocalDescription(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) { }

                @Override public void onCreateFailure(String error) { }

                @Override public void onSetSuccess() {
                    result.value = true;
                    latch.countDown();
                }

                @Override public void onSetFailure(String error) {
                    latch.countDown();
                    RTPlayerLog.info("e: " + error);
                }
            }, sessionDescription);
            latch.await();
            return result;
        }

        /**
         * Same contract as setLocalDescription: true on success, null on failure after logging the
         * error.
         */
        Sync.Result<Boolean> setRemoteDescription(final SessionDescription sessionDescription) throws InterruptedException {
            final CountDownLatch latch = new CountDownLatch(1);
            final Sync.Result<Boolean> result = new Sync.Result<>();
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) { }

                @Override public void onCreateFailure(String error) { }

                @Override public void onSetSuccess() {
                    result.value = true;
                    latch.countDown();
                }

                @Override public void onSetFailure(String error) {
                    RTPlayerLog.error("e: " + error);
                    latch.countDown();
                }
            }, sessionDescription);
            latch.await();
            return result;
        }

        /**
         * Reads the server's JSON code as HTTP status numbers: 403 gives an auth failure, 404 a
         * missing stream, and any other nonzero code, such as 500, a generic request failure.
         */
        private int toErrorCode(int responseCode) {
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return QNError.QN_PLAY_AUTH_FAILED;
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return QNError.QN_PLAY_STREAM_NOT_EXIST;
            }
            return QNError.QN_PLAY_REQUEST_FAILED;
        }

        private String buildPlayUrl(String streamUrl, boolean isHttpPost) {
            String protocol = streamUrl.substring(0, streamUrl.indexOf("://"));
            String address = streamUrl.substring(streamUrl.indexOf("://") + "://".length());
            String hostAndPort = address.substring(0, address.indexOf("/"));
            RTPlayerLog.info("stream: " + streamUrl + "; hostAndPort: " + hostAndPort + "; protocol: " + protocol);
            return (isHttpPost ? "http" : "https") + "://" + hostAndPort + "/rtc/v1/play";
        }

        private String buildRequestBody(String api, String sdp, String streamUrl, String tid) {
            JSONObject query = new JSONObject();
            try {
                query.put("sdp", sdp);
                query.put("streamurl", streamUrl);
                if (api != null) {
                    query.put("api", api);
                }
                query.put("clientip", "not important");
            } catch (JSONException e) {
                RTPlayerLog.error("e: " + e.getMessage());
            }
            return query.toString();
        }

        /**
         * Pairs each track stats entry with the inbound-rtp entry whose trackId equals that
         * track's stats id. StatsCollector turns each pair into rates, and the video frame rate
         * and bitrate are merged with the audio bitrate into one QNRTPlayerStats.
         */
        void pollStats() {
            if (peerConnection == null) {
                return;
            }

            // getStats delivers its report through this callback after pollStats has already
            // returned.
            peerConnection.getStats(report -> {
                Map<String, RTCStats> tracks = new HashMap<>();
                Map<String, RTCStats> inbounds = new HashMap<>();

                for (RTCStats rtcStats : report.getStatsMap().values()) {
                    Map<String, Object> members = rtcStats.getMembers();
                    if ("track".equals(rtcStats.getType())) {
                        String trackID = StatsCollector.getStringMember(members, "trackIdentifier");
                        if (trackID != null) {
                            tracks.put(trackID, rtcStats);
                        }
                    }
                    if ("inbound-rtp".equals(rtcStats.getType())) {
                        String trackID = StatsCollector.getStringMember(members, "trackId");
                        if (trackID != null) {
                            inbounds.put(trackID, rtcStats);
                        }
                    }
                }

                QNRTPlayerStats playerStats = null;
                for (RTCStats track : tracks.values()) {
                    RTCStats inbound = inbounds.get(track.getId());
                    if (inbound == null) {
                        continue;
                    }
                    // The result object is created once any pair matches, even if collect() later
                    // returns null for every pair, in which case its fields stay at their
                    // defaults.
                    if (playerStats == null) {
                        playerStats = new QNRTPlayerStats();
                    }
                    QNRTPlayerStats stats = statsCalculator.collect(track, inbound);
                    if (stats == null) {
                        continue;
                    }
                    // With several tracks of the same kind, whichever the HashMap iterates last
                    // supplies the values.
                    boolean isVideo = StatsCollector.getStringMember(track.getMembers(), "kind").equals("video");
                    if (isVideo) {
                        playerStats.frameRate = stats.frameRate;
                        playerStats.videoBitrate = stats.videoBitrate;
                    } else {
                        playerStats.audioBitrate = stats.audioBitrate;
                    }
                }

                if (playerStats == null) {
                    return;
                }
                // Example: with statsInterval 3000 and polls every 1000 ms, events go out at 0 and
                // 4000 ms, because a gap of exactly 3000 does not exceed the interval.
                if (System.currentTimeMillis() - lastStatsTime > statsInterval) {
                    listener.onLog(new PlayerEvent(PlayerEvent.STATS, new PlayerEvent.Payload<>(playerStats)));
                    lastStatsTime = System.currentTimeMillis();
                }
            });
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            RTPlayerLog.info("onSignalingChange: " + signalingState);
        }

        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            RTPlayerLog.info("onIceConnectionChange: " + iceConnectionState);
            // Only FAILED is reported, and only outside disposal; other states such as
            // DISCONNECTED are just logged.
            if (!disposing) {
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    listener.onError(new QNError(QNError.QN_CONNECTION_ERROR, "unexpected ice state " + iceConnectionState));
                }
            }
        }

        @Override public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override public void onIceCandidate(IceCandidate iceCandidate) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override public void onAddStream(MediaStream mediaStream) {
            RTPlayerLog.info("onAddStream");
        }

        @Override public void onRemoveStream(MediaStream mediaStream) {
            RTPlayerLog.info("onRemoveStream");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // A receiver without a track produces no event.
            MediaStreamTrack track = receiver.track();
            if (track == null) {
                return;
            }
            RTPlayerLog.info("onAddTrack " + track.kind());
            // The track goes out as a TRACK_ADDED event, leaving sinks and rendering to the
            // listener.
            listener.onLog(new PlayerEvent(PlayerEvent.TRACK_ADDED, new PlayerEvent.Payload<>(track)));
        }

        @Override public void onDataChannel(DataChannel dataChannel) {

        }

        @Override public void onRenegotiationNeeded() {

        }
    }
}
