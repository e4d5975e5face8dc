package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Usable only on API 28 and above.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class ImageLocalStageStream extends LocalStageStream {

    /**
     * Create an image stage stream from a device. For devices other than {@link CameraSource}
     * the stage video configuration which is optional will be ignored.
     * @param device Must be an {@link ImageDevice}
     * @param configuration optional configuration for the image device
     */
    public ImageLocalStageStream(@NonNull Device device, @Nullable StageVideoConfiguration configuration) {
        super(device, configuration, StageStream.Type.VIDEO);
    }

    /**
     * Create an image stage stream from a device. For devices other than {@link CameraSource}
     * the stage video configuration which is optional will be ignored.
     * @param device Must be an {@link ImageDevice}
     */
    public ImageLocalStageStream(@NonNull Device device) {
        this(device, null);

        // Only the one-argument constructor applies camera defaults of 15 fps at 360 x 640. Other
        // devices are left unchanged.
        if(device instanceof CameraSource) {
            //if a stage configuration has not been set, set it to a sane default.
            CameraSource camera = (CameraSource)device;
            camera.setStageCaptureParameters(StageVideoConfiguration.DEFAULT_FPS, new BroadcastConfiguration.Vec2(StageVideoConfiguration.DEFAULT_WIDTH, StageVideoConfiguration.DEFAULT_HEIGHT), 0, null);
        }
    }

    @Override
    public void setVideoConfiguration(@Nullable StageVideoConfiguration configuration) {
        super.setVideoConfiguration(configuration);

        Device device = getDevice();
        if(device instanceof CameraSource) {
            CameraSource camera = (CameraSource)device;
            // A null configuration resets the camera to the same defaults as the one-argument
            // constructor, rather than keeping the previous parameters.
            if(configuration != null) {
                camera.setStageCaptureParameters(
                    configuration.getTargetFramerate(),
                    configuration.getSize(),
                    configuration.getCameraCaptureQualityFps(),
                    configuration.getCameraCaptureQualitySize());
            } else {
                //if a stage configuration has not been set, set it to a sane default.
                camera.setStageCaptureParameters(StageVideoConfiguration.DEFAULT_FPS, new BroadcastConfiguration.Vec2(StageVideoConfiguration.DEFAULT_WIDTH, StageVideoConfiguration.DEFAULT_HEIGHT), 0, null);
            }
        }
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        // Requires the device to be a SurfaceSource; any other device throws ClassCastException
        // here.
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewSurfaceView();
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewTextureView();
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        SurfaceSource surfaceSource = (SurfaceSource) getDevice();
        return surfaceSource.getPreviewSurfaceTarget();
    }

    @Override
    public void setMuted(boolean muted) {
        // The native video is stopped or started first, and the muted flag is recorded afterwards.
        if (muted) {
            stopLocalVideoImpl(getHandle());
        } else {
            startLocalVideoImpl(getHandle());
        }
        setMutedInternal(muted);
    }

    private native void startLocalVideoImpl(long pointer);
    private native void stopLocalVideoImpl(long pointer);
}
