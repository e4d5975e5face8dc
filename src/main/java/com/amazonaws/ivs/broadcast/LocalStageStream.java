/*
 * Base class for streams published locally, which needs API 28. It stores the last video and audio
 * configuration set, and forwards one to native only when it matches the stream's type. The
 * setters always store the value, so the getters return exactly what was last set, including null.
 * Native is given a default-built configuration in place of null.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * A stream the local participant publishes from one of its devices. It keeps the device and the
 * video or audio configuration to publish with.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class LocalStageStream extends StageStream {
    @Nullable
    private StageVideoConfiguration videoConfiguration;
    @Nullable
    private StageAudioConfiguration audioConfiguration;

    /** @hide */
    LocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration videoConfiguration, StageStream.Type type) {
        // Video-only form, in which the audio configuration starts as null.
        this(device, videoConfiguration, null, type);
    }

    /** @hide */
    LocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration videoConfiguration,
                     @Nullable StageAudioConfiguration audioConfiguration, StageStream.Type type) {
        super(device, null, type);
        this.videoConfiguration = videoConfiguration;
        this.audioConfiguration = audioConfiguration;
    }

    /**
     * Mutes or unmutes the stream.
     *
     * @param muted true to mute
     */
    public abstract void setMuted(boolean muted);

    /**
     * Sets the video configuration. A video stream hands it to the stage it belongs to, which
     * hands it over again once the stream is published. The stage identifies the stream by its
     * kind, so an audio stream keeps the value without handing it on.
     *
     * @param configuration the configuration, or null for the defaults
     */
    public void setVideoConfiguration(@Nullable StageVideoConfiguration configuration) {
        videoConfiguration = configuration;
        // An audio stream stores the video value without a native call, so getVideoConfiguration
        // returns a value that never reached native.
        if (getStreamType() == Type.VIDEO) {
            // Null becomes a fresh StageVideoConfiguration, so native never receives null while
            // the field still holds it.
            setVideoConfigurationImpl(getHandle(), configuration != null ? configuration : new StageVideoConfiguration());
        }
    }

    @Nullable
    public StageVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * Sets the audio configuration. An audio stream hands it to the stage, as
     * {@link #setVideoConfiguration} does for video.
     *
     * @param configuration the configuration, or null for the defaults
     */
    public void setAudioConfiguration(@Nullable StageAudioConfiguration configuration) {
        audioConfiguration = configuration;
        // A video stream keeps the audio value in Java only; native sees it only on an audio
        // stream.
        if (getStreamType() == Type.AUDIO) {
            // As for video, null is replaced with a default-built StageAudioConfiguration before
            // it crosses to native.
            setAudioConfigurationImpl(getHandle(), configuration != null ? configuration : new StageAudioConfiguration());
        }
    }

    @Nullable
    public StageAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    private native void setVideoConfigurationImpl(long handle, StageVideoConfiguration configuration);
    private native void setAudioConfigurationImpl(long handle, StageAudioConfiguration configuration);
}
