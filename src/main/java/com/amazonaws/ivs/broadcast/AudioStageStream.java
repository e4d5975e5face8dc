/*
 * An audio-only stage stream for a remote participant, built privately with a ParticipantInfo made
 * from the user id and otherwise empty or false values. Like the local audio stream it has no
 * preview views. Stats callbacks go to its device, which must be a ParticipantAudioSource or the
 * cast throws ClassCastException.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class AudioStageStream extends StageStream {

    /** @hide */
    private AudioStageStream(@NonNull final Device device, String userId) {
        super(device, new ParticipantInfo(userId, "", false, false, false), Type.AUDIO);
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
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
     * Sets the stats callback for the participant audio device.
     * @param statsCallback The callback to deliver stats information.
     */
    public void setStatsCallback(AudioDevice.StatsCallback statsCallback) {
        ((ParticipantAudioSource)getDevice()).setStatsCallback(statsCallback);
    }
}
