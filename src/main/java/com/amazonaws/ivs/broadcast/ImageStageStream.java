/*
 * Exposes a device as a video StageStream and hands each preview request to that device, cast to
 * SurfaceSource.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.P)
public class ImageStageStream extends StageStream {
    private ImageStageStream(@NonNull Device device, String urn) {
        // The participant info is built from the urn alone, with an empty string and three false
        // flags.
        super(device, new ParticipantInfo(urn, "", false, false, false), Type.VIDEO);
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        // This cast throws ClassCastException when the device is not a SurfaceSource, as do the
        // casts in the other two preview getters.
        SurfaceSource source = (SurfaceSource)getDevice();
        return source.getPreviewView();
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        SurfaceSource source = (SurfaceSource)getDevice();
        return source.getPreviewSurfaceView();
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        SurfaceSource source = (SurfaceSource) getDevice();
        return source.getPreviewSurfaceTarget();
    }
}
