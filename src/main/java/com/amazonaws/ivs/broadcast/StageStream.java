package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.Map;

/**
 * A StageStream represents audio or video that is either being published to or subscribed from a {@link Stage}.
 *
 * A StageStream provides:
 *
 * - the {@link Type} of the stream, to determine if it contains audio or video
 * - access to the {@link Device} as a source on the local device
 * - the {@link ImagePreviewView} of the video stream, suitable for display
 * - mute/unmute state of a stream
 * - realtime statistics on a stream
 */
@RequiresApi(Build.VERSION_CODES.P)
@SuppressWarnings("unused")
public abstract class StageStream {

    /**
     * Null until setListener is called; every callback path checks for null, so stats and mute
     * changes arriving with no listener are dropped.
     */
    private Listener listener;
    private Device device;
    /**
     * Stays 0 until setHandle is called; the stats requests pass it to native code without
     * checking it.
     */
    private long handle;
    private boolean muted;
    private Type type;
    private ParticipantInfo participantInfo;

    /**
     * Listener for stats and local mute changes.
     */
    public interface Listener {
        /**
         * Triggered when the mute state of the stream changes.
         *
         * @param isMuted Whether or not the stream is now muted.
         */
        void onMutedChanged(boolean isMuted);

        /**
         * Triggered when WebRTC stats are available.
         *
         * @param stats map of stats
         */
        void onRTCStats(@NonNull Map<String, Map<String, String>> stats);

        /**
         * Triggered when local audio stats are available
         *
         * @param stats stats object
         */
        void onLocalAudioStats(@NonNull LocalAudioStats stats);

        /**
         * Triggered when local video stats are available
         *
         * @param stats [{@link LocalVideoStats}] array
         */
        void onLocalVideoStats(@NonNull List<LocalVideoStats> stats);

        /**
         * Triggered when remote audio stats are available
         *
         * @param stats stats object
         */
        void onRemoteAudioStats(@NonNull RemoteAudioStats stats);

        /**
         * Triggered when remote video stats are available
         *
         * @param stats stats object
         */
        void onRemoteVideoStats(@NonNull RemoteVideoStats stats);
    }

    /**
     * The type of the stream.
     */
    public enum Type {
        /**
         * Audio-only type
         */
        AUDIO,
        /**
         * Video-only type
         */
        VIDEO
    }

    /**
     * @hide
     */
    StageStream(@NonNull Device device, ParticipantInfo participantInfo, Type type) {
        // A new stream starts unmuted, so a first setMutedInternal(false) does not notify the
        // listener.
        this.muted = false;
        this.handle = 0;
        this.device = device;
        this.participantInfo = participantInfo;
        this.type = type;
    }

    /**
     * Set the listener for mute changes and stats.
     *
     * @param listener A {@link StageStream.Listener}.
     */
    public void setListener(StageStream.Listener listener) {
        this.listener = listener;
    }

    /**
     * The type of the stream.
     *
     * @return the type of the stream.
     */
    public Type getStreamType() {
        return type;
    }

    /**
     * Set the participantInfo on the StageStream.
     * @hide
     */
    void setParticipantInfo(ParticipantInfo participantInfo) {
        this.participantInfo = participantInfo;
    }

    /**
     * The camera or microphone providing the stream data.
     *
     * @return the {@link Device}.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Request {@link StageStream.Listener} callbacks to be made with RTC stats. The {@link  StageStream.Listener} may
     * not immediately receive callbacks.
     */
    public void requestRTCStats() {
        // With no participant info there is no participant id to send, so the request does nothing
        // and no callback follows.
        if (this.participantInfo == null) return;
        // Only AUDIO and VIDEO request stats; a null type falls through both branches and nothing
        // is requested.
        if (this.type == Type.AUDIO) {
            this.getAudioRTCStatsImpl(this.handle, this.participantInfo.participantId);
        } else if (this.type == Type.VIDEO) {
            this.getVideoRTCStatsImpl(this.handle, this.participantInfo.participantId);
        }
    }

    /**
     * Request {@link  Listener} callbacks to be made with audio or video quality stats. The
     * {@link  Listener} may not immediately receive callbacks.
     */
    public void requestQualityStats() {
        // Same guards as requestRTCStats: no participant info or no type means nothing is
        // requested.
        if (this.participantInfo == null) return;
        if (this.type == Type.AUDIO) {
            this.getAudioQualityStatsImpl(this.handle, this.participantInfo.participantId);
        } else if (this.type == Type.VIDEO) {
            this.getVideoQualityStatsImpl(this.handle, this.participantInfo.participantId);
        }
    }

    /**
     * Query the mute state of the stream.
     *
     * @return true if the stream is muted, false if it is not.
     */
    public boolean getMuted() {
        return this.muted;
    }

    /**
     * @hide
     */
    void processRTCStats(@NonNull Map<String, Map<String, String>> stats) {
        if (this.listener != null) {
            this.listener.onRTCStats(stats);
        }
    }

    /**
     * @hide
     */
    void processLocalAudioStats(@NonNull LocalAudioStats stats) {
        if (this.listener != null) {
            this.listener.onLocalAudioStats(stats);
        }
    }

    /**
     * @hide
     */
    void processLocalVideoStats(@NonNull List<LocalVideoStats> stats) {
        if (this.listener != null) {
            this.listener.onLocalVideoStats(stats);
        }
    }

    /**
     * @hide
     */
    void processRemoteAudioStats(@NonNull RemoteAudioStats stats) {
        if (this.listener != null) {
            this.listener.onRemoteAudioStats(stats);
        }
    }

    /**
     * @hide
     */
    void processRemoteVideoStats(@NonNull RemoteVideoStats stats) {
        if (this.listener != null) {
            this.listener.onRemoteVideoStats(stats);
        }
    }

    /**
     * @hide
     */
    void setMutedInternal(boolean muted) {
        // Returning early on an unchanged value means the listener only sees real transitions;
        // muting twice notifies once.
        if (muted == this.muted) return;
        // The new state is stored before the callback, so a listener that calls getMuted sees the
        // updated value.
        this.muted = muted;
        if (this.listener != null) {
            this.listener.onMutedChanged(muted);
        }
    }

    /**
     * @hide
     */
    void setHandle(long handle) {
        this.handle = handle;
    }

    /**
     * @hide
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * Get a preview of the stream. Delegates to {@link #getPreviewTextureView()}.
     *
     * @return the {@link ImagePreviewView} for the {@link StageStream}
     */
    public ImagePreviewView getPreview() {
        // Subclasses decide which view type this gives, since it forwards to the TextureView
        // variant.
        return getPreviewTextureView();
    }

    /**
     * Gets a TextureView-based preview that is linked to the device.
     *
     * @return the [ImagePreviewView]
     */
    abstract public ImagePreviewView getPreviewTextureView();

    /**
     * Gets a SurfaceView that is linked to the device.
     *
     * @return the [ImagePreviewSurfaceView]
     */
    abstract public ImagePreviewSurfaceView getPreviewSurfaceView();

    /**
     * Gets a SurfaceTarget that is linked to the device.
     *
     * @return the [ImagePreviewSurfaceTarget]
     */
    abstract public ImagePreviewSurfaceTarget getPreviewSurfaceTarget();

    /**
     * Native calls take the handle and participant id as arguments instead of reading the fields.
     */
    private native void getAudioRTCStatsImpl(long nativeHandle, String participantId);

    private native void getVideoRTCStatsImpl(long nativeHandle, String participantId);

    private native void getAudioQualityStatsImpl(long nativeHandle, String participantId);

    private native void getVideoQualityStatsImpl(long nativeHandle, String participantId);
}
