/*
 * Wraps a WebRTC connection as a player: initPlayer creates the connection, playUrl hands it a
 * URL, and ConnectionHandler turns the connection's events into state changes and attaches sinks
 * to incoming tracks. VideoSinkImpl draws frames into whichever surface or texture view is set,
 * and the first frame or audio data moves the state to playing. Every listener callback is posted
 * to the main-thread handler. stateLock guards the connection and track fields, while state
 * changes made from callbacks lock the player itself. initPlayer must run before playUrl; other
 * calls log a warning and return when the state doesn't allow them.
 */
package com.qiniu.droid.rtplayer.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtplayer.QNConfiguration;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayer;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.QNSize;
import com.qiniu.droid.rtplayer.util.LogDumper;
import com.qiniu.droid.rtplayer.util.RTPlayerLog;
import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;

import java.nio.ByteBuffer;

import org.webrtc.AudioSink;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class PlayerImpl implements QNRTPlayer {

    /**
     * Bound to the main looper, so listener callbacks and view initialization run on the main
     * thread whatever thread raised them.
     */
    private Handler handler;
    private Context context;
    private EventListener eventListener;
    private LogDumper debugLogger;
    private WebRtcPlayer connection;
    private QNConfiguration configuration;
    /**
     * Set by connection event type 1 and read when a video track arrives to initialize the views;
     * stays null until that event.
     */
    private EglBase.Context eglContext;
    private QNSurfaceView surfaceView;
    private QNTextureView textureView;
    private VideoTrack videoTrack;
    /**
     * Replaced with a fresh sink for each new video track; the previous one is told to stop
     * rendering first.
     */
    private VideoSinkImpl videoSink;
    private AudioTrack audioTrack;
    private AudioSinkImpl audioSink;
    // Written from the connection and sink threads. Check-then-set steps take this player's own
    // monitor, not stateLock, which releasePlayer holds while it waits for the connection thread.
    private volatile int playerState = STATE_IDLE;
    /**
     * Kept in the range 0 to 1 by setVolume and applied to each audio track as it arrives.
     */
    private float volume = 1.0f;
    /**
     * Remembered so a second playUrl with the same URL while playing can be skipped.
     */
    private QNRTPlayerUrl currentUrl;
    private QNRTPlayerSetting setting;

    private final Object stateLock = new Object();

    /**
     * The state stays IDLE here, so most calls are skipped until initPlayer builds the connection.
     */
    public PlayerImpl(Context context) {
        this.context = context;
        this.debugLogger = new LogDumper();
        this.debugLogger.init(this.context);
        this.configuration = new QNConfiguration();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void initPlayer(QNRTPlayerSetting setting) {
        // Moves IDLE to INIT and reports it; the connection's events arrive later through
        // ConnectionHandler.
        this.setting = setting;

        this.connection = new WebRtcPlayer(this.context, this.setting, new ConnectionHandler());
        this.playerState = STATE_INIT;
        this.notifyStateChanged();
    }

    @Override
    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void setSurfaceRenderWindow(QNSurfaceView surfaceView) {
        // The old view is released before being replaced; passing null releases it and leaves no
        // surface to render into.
        if (this.surfaceView != null) {
            RTPlayerLog.info("release " + this.surfaceView);
            this.surfaceView.release();
        }
        this.surfaceView = surfaceView;
    }

    @Override
    public void setTextureRenderWindow(QNTextureView textureView) {
        if (this.textureView != null) {
            RTPlayerLog.info("release " + this.textureView);
            this.textureView.release();
        }
        this.textureView = textureView;
    }

    @Override
    public void playUrl(QNRTPlayerUrl url) {
        // IDLE is the only state with no connection (before initPlayer and after releasePlayer),
        // so this check keeps connection.play from running on null.
        if (playerState == STATE_IDLE || url == null || url.getURL() == null) {
            RTPlayerLog.warn("skip in " + stateName(playerState) + " with " + url);
            return;
        }
        // A repeat is skipped only while PLAYING with an equal URL string and isForceReset false;
        // in READY or STOP, or with force reset set, the same URL is played again.
        if (this.currentUrl != null && playerState == STATE_PLAYING
                && url.getURL().equals(this.currentUrl.getURL()) && !url.isForceReset()) {
            RTPlayerLog.warn("skip url " + url.getURL() + " play operation");
            return;
        }

        this.currentUrl = url;
        synchronized (this.stateLock) {
            this.connection.play(url);
        }
    }

    @Override
    public boolean isPlaying() {
        return playerState == STATE_PLAYING;
    }

    @Override
    public boolean hasVideo() {
        // True from the arrival of a video track until stopPlay clears it.
        return videoTrack != null;
    }

    @Override
    public boolean hasAudio() {
        return audioTrack != null;
    }

    @Override
    public int getPlayerState() {
        return playerState;
    }

    @Override
    public void muteVideo(boolean mute) {
        // Tracks can exist only after the connection reports one, so IDLE and INIT have nothing to
        // mute.
        if (playerState == STATE_IDLE || playerState == STATE_INIT) {
            RTPlayerLog.warn("skip in " + stateName(playerState));
            return;
        }
        RTPlayerLog.info("muteVideo " + mute);

        synchronized (this.stateLock) {
            // With no track yet the call does nothing and, unlike volume, the mute is not
            // remembered for a later track.
            if (this.videoTrack != null) {
                this.videoTrack.setEnabled(!mute);
            }
        }
    }

    @Override
    public void muteAudio(boolean mute) {
        if (playerState == STATE_IDLE || playerState == STATE_INIT) {
            RTPlayerLog.warn("skip in " + stateName(playerState));
            return;
        }
        RTPlayerLog.info("muteAudio " + mute);

        synchronized (this.stateLock) {
            if (this.audioTrack != null) {
                this.audioTrack.setEnabled(!mute);
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        if (playerState == STATE_IDLE || playerState == STATE_INIT) {
            RTPlayerLog.warn("skip in " + stateName(playerState));
            return;
        }
        // Both ends are allowed: 0.0 and 1.0 pass, 1.01 is rejected and the stored value stays as
        // it was.
        if (volume < 0.0f || volume > 1.0f) {
            RTPlayerLog.warn("setVolume invalid " + volume);
            return;
        }

        RTPlayerLog.info("setVolume " + volume);

        synchronized (this.stateLock) {
            if (this.audioTrack != null) {
                this.audioTrack.setVolume(volume);
            }

            // Stored even with no audio track, so getVolume reports the last accepted value and the
            // next audio track starts at it.
            this.volume = volume;
        }
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public void configurePlayer(QNConfiguration configuration) {
        // Only the stats interval and debug-file keys are read; a value of the wrong type is
        // logged and not stored, so getConfigure lists only applied values.
        if (this.playerState == STATE_IDLE) {
            RTPlayerLog.warn("skip in " + stateName(playerState));
            return;
        }

        Object value;
        if ((value = configuration.getConfigure(QNConfiguration.CONF_PLAY_STAT)) != null) {
            synchronized (this.stateLock) {
                // The interval must be a boxed Long: an Integer such as 1000 is rejected, whereas
                // 1000L is applied to the connection.
                if (!(value instanceof Long) || this.connection == null) {
                    RTPlayerLog.warn("unexpected condition, value: " + value
                            + "; connection: " + this.connection);
                } else {
                    this.connection.setStatsInterval((long) value);
                    this.configuration.setConfigure(QNConfiguration.CONF_PLAY_STAT, value);
                }
            }
        }

        if ((value = configuration.getConfigure(QNConfiguration.CONF_DEBUG_FILE)) != null) {
            if (!(value instanceof Boolean)) {
                RTPlayerLog.warn("unexpected condition, value: " + value);
            } else {
                this.debugLogger.setEnabled((boolean) value);
                this.configuration.setConfigure(QNConfiguration.CONF_DEBUG_FILE, value);
            }
        }
    }

    @Override
    public QNConfiguration getConfigure() {
        return this.configuration;
    }

    @Override
    public void stopPlay() {
        // Without an active session there is nothing to stop. The state is not changed here; it
        // becomes STOP when the connection reports event type 5.
        if (playerState == STATE_IDLE || playerState == STATE_INIT || playerState == STATE_STOP) {
            RTPlayerLog.warn("skip in " + stateName(playerState));
            return;
        }

        synchronized (this.stateLock) {
            if (this.connection != null) {
                this.connection.stop();
            } else {
                RTPlayerLog.warn("unexpected null connection");
            }
            // Dropping the track references makes hasVideo and hasAudio return false and turns
            // mute and volume calls into no-ops until new tracks arrive.
            this.videoTrack = null;
            this.videoSink = null;
            this.audioTrack = null;
            this.audioSink = null;
        }
    }

    @Override
    public void releasePlayer() {
        // Stops first so the tracks are dropped before the views and connection are released.
        this.stopPlay();

        if (this.surfaceView != null) {
            this.surfaceView.release();
        }
        if (this.textureView != null) {
            this.textureView.release();
        }

        synchronized (this.stateLock) {
            if (this.connection != null) {
                this.connection.release();
                this.connection = null;
            }
        }
        // Back to IDLE, so playUrl and the other guarded calls are skipped until initPlayer runs
        // again.
        this.playerState = STATE_IDLE;
        this.notifyStateChanged();

        this.debugLogger.stop();
        this.context = null;
    }

    /**
     * Logs the current state and posts it to the listener on the main thread.
     */
    private void notifyStateChanged() {
        RTPlayerLog.info("state change " + stateName(playerState));
        // playerState is read when the task is posted, so queued changes each reach the listener.
        final int state = playerState;
        this.handler.post(() -> {
            if (this.eventListener != null) {
                this.eventListener.onPlayerStateChanged(state);
            }
        });
    }

    // ----- PlayerListener -----

    private class ConnectionHandler implements PlayerListener {

        @Override
        public void onLog(PlayerEvent event) {
            switch (event.getType()) {
                case 3:
                    // connection opened
                    playerState = STATE_READY;
                    notifyStateChanged();
                    break;
                case 2:
                    // remote track received
                    final MediaStreamTrack track = (MediaStreamTrack) event.getPayload().value;
                    final boolean isVideoTrack = track.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND);
                    final boolean isAudioTrack = track.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND);

                    // View initialization is posted to the main thread and uses eglContext as it
                    // stands when the task runs, so event type 1 is expected before any video
                    // track.
                    if (isVideoTrack && (surfaceView != null || textureView != null)) {
                        handler.post(() -> {
                            if (surfaceView != null) {
                                surfaceView.init(eglContext, null);
                            }
                            if (textureView != null) {
                                textureView.init(eglContext, null);
                            }
                        });
                    }

                    synchronized (stateLock) {
                        if (isVideoTrack) {
                            videoTrack = (VideoTrack) track;
                            // Disabling the previous sink keeps an older video track from drawing
                            // into the views alongside the new one.
                            if (videoSink != null) {
                                videoSink.setRenderEnabled(false);
                            }
                            videoSink = new VideoSinkImpl();
                            videoTrack.addSink(videoSink);
                        } else if (isAudioTrack) {
                            audioTrack = (AudioTrack) track;
                            // The new audio track starts at the last accepted volume, 1.0 if
                            // setVolume was never accepted.
                            audioTrack.setVolume(volume);
                            audioSink = new AudioSinkImpl();
                            audioTrack.addSink(audioSink);
                        }
                    }
                    handler.post(() -> {
                        if (eventListener != null) {
                            // Posts info code 4 for a video track and 3 for any other kind, audio
                            // or not.
                            eventListener.onPlayerInfo(isVideoTrack ? 4 : 3, null);
                        }
                    });
                    break;
                case 4:
                    // statistics
                    handler.post(() -> {
                        if (eventListener != null) {
                            // The statistics payload is passed to the listener unchanged with info
                            // code 5.
                            eventListener.onPlayerInfo(5, event.getPayload().value);
                        }
                    });
                    break;
                case 1:
                    // render context
                    eglContext = (EglBase.Context) event.getPayload().value;
                    break;
                case 5:
                    // connection closed
                    playerState = STATE_STOP;
                    notifyStateChanged();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(QNError error) {
            // Locks the player so this cannot interleave with a sink's move to PLAYING; only the
            // first error is reported, and later errors while in ERROR are dropped.
            synchronized (PlayerImpl.this) {
                if (playerState != STATE_ERROR) {
                    // No state notification is sent for ERROR; the listener learns of it through
                    // onPlayerError.
                    playerState = STATE_ERROR;
                    handler.post(() -> {
                        if (eventListener != null) {
                            eventListener.onPlayerError(error);
                        }
                    });
                }
            }
        }
    }

    // ----- VideoSink -----

    private class VideoSinkImpl implements VideoSink {

        private boolean firstFrame = true;
        private QNSize frameSize;
        private boolean renderEnabled = true;
        private long lastFrameTime;

        @Override
        public void onFrame(VideoFrame frame) {
            // Info code 0 is posted once per sink, so a replacement video track reports its first
            // frame again.
            if (firstFrame) {
                firstFrame = false;
                handler.post(() -> {
                    if (eventListener != null) {
                        eventListener.onPlayerInfo(0, null);
                    }
                });
            }

            // Frames go to both views when both are set.
            if (renderEnabled) {
                if (surfaceView != null) {
                    surfaceView.onFrame(frame);
                }
                if (textureView != null) {
                    textureView.onFrame(frame);
                }
            }

            // notify QNSize changed
            if (frameSize == null || frameSize.width != frame.getRotatedWidth()
                    || frameSize.height != frame.getRotatedHeight()) {
                frameSize = new QNSize(frame.getRotatedWidth(), frame.getRotatedHeight());
                handler.post(() -> {
                    if (eventListener != null) {
                        eventListener.onPlayerInfo(2, frameSize);
                    }
                });
            }
            lastFrameTime = System.currentTimeMillis();

            synchronized (PlayerImpl.this) {
                // Moves any state except PLAYING and ERROR to PLAYING, including STOP if a frame
                // still arrives; ERROR stays until the connection reports another event.
                if (playerState != STATE_PLAYING && playerState != STATE_ERROR) {
                    playerState = STATE_PLAYING;
                    notifyStateChanged();
                }
            }
        }

        public void setRenderEnabled(boolean enabled) {
            renderEnabled = enabled;
        }
    }

    // ----- AudioSink -----

    private class AudioSinkImpl implements AudioSink {

        private boolean firstData = true;
        private long lastDataTime;

        @Override
        public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate,
                           int numberOfChannels, int numberOfFrames) {
            // Info code 1 is posted once per audio sink.
            if (firstData) {
                firstData = false;
                handler.post(() -> {
                    if (eventListener != null) {
                        eventListener.onPlayerInfo(1, null);
                    }
                });
            }
            lastDataTime = System.currentTimeMillis();

            // Same rule as the video sink: the first data in any state but PLAYING or ERROR
            // switches to PLAYING.
            synchronized (PlayerImpl.this) {
                if (playerState != STATE_PLAYING && playerState != STATE_ERROR) {
                    playerState = STATE_PLAYING;
                    notifyStateChanged();
                }
            }
        }
    }

    /**
     * Used only to build log messages; an unlisted value gives "UNKNOWN".
     */
    String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_INIT:
                return "STATE_INIT";
            case STATE_READY:
                return "STATE_READY";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_STOP:
                return "STATE_STOP";
            case STATE_ERROR:
                return "STATE_ERROR";
            default:
                return "UNKNOWN";
        }
    }
}
