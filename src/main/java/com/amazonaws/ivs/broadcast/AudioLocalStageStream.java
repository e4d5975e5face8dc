/*
 * An audio-only local stage stream. It hands the device and an optional audio configuration to
 * LocalStageStream with the AUDIO type, and returns null for all three preview views because there
 * is no image. It forwards stats callbacks to its device, which must be an AudioSource or the cast
 * throws ClassCastException. Muting runs the native mute or unmute on the stream handle and then
 * records the new state.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class AudioLocalStageStream extends LocalStageStream {
    public AudioLocalStageStream(@NonNull final Device device) {
        // Delegates with a null configuration, so the choice of defaults is left to
        // LocalStageStream.
        this(device, null);
    }

    /** @hide */
    public AudioLocalStageStream(@NonNull final Device device, @Nullable StageAudioConfiguration config) {
        super(device, null, config, StageStream.Type.AUDIO);
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        // An audio stream has nothing to draw, so callers must expect null from this and the other
        // two preview getters.
        return null;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        return null;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return null;
    }

    /**
     * Sets the stats callback for the audio device.
     * @param callback The callback to deliver stats information.
     */
    public void setStatsCallback(AudioDevice.StatsCallback callback) {
        ((AudioSource)getDevice()).setStatsCallback(callback);
    }

    /**
     * Mutes or unmutes local audio from the device.
     */
    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            muteLocalAudioImpl(getHandle());
        } else {
            unmuteLocalAudioImpl(getHandle());
        }
        // The Java-side flag is set only after the native call returns, so if that call throws,
        // the flag keeps its old value.
        setMutedInternal(muted);
    }

    private native void muteLocalAudioImpl(long handle);
    private native void unmuteLocalAudioImpl(long handle);
}
