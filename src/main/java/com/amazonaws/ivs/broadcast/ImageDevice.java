package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents an image device to be managed by the BroadcastSession.
 */
public abstract class ImageDevice extends Device {

    /**
     * Define device rotation
     */
    public enum Rotation {
        /**
         * Values are quarter turns in radians: 90 degrees is pi/2, about 1.5708; 180 degrees is
         * pi, about 3.1416; 270 degrees is 3pi/2, about 4.7124.
         */
        ROTATION_0 (0f),
        ROTATION_90(1.5708f),
        ROTATION_180(3.141592f),
        ROTATION_270(4.71239f);

        /**
         * Package-private so the enum overload can pass it to the float setter.
         */
        final float radians;
        Rotation(float rot) {
            radians = rot;
        }
    }

    /**
     * This public callback method is only useful for Custom Device that was created from a Surface
     * source and will not capture any frames in other modes. This callback enables the user to
     * receive a callback each time a frame is sent to that device. Note the user responsibility of
     * properly returning the frame. If the user does not return the frame, the device may stop
     * working properly.
     *
     * @see ImageDeviceFrame#returnFrame()
     */
    public interface FrameCallback {
        void onFrame(@NonNull ImageDeviceFrame frame);
    }

    /**
     * Set a new rotation to a device. This will change how the device buffer is handled in the broadcast session
     * in relationship to orientation. The rotation value in radians
     * @param rotation Rotation to apply to a physical device, may be ignored (virtual devices).
     */
    @Override
    public abstract void setRotation(float rotation);

    /**
     * Set a new rotation to a device. This will change how the device buffer is handled in the
     * broadcast session in relationship to orientation. Must be one of the 4 principal rotation
     * values.
     *
     * @param rotation Rotation to apply to a physical device, may be ignored (virtual devices).
     */
    public void setRotation(Rotation rotation) {
        // Delegates to the float overload, so subclasses only need to handle radians.
        setRotation(rotation.radians);
    }

    /**
     * Set whether the device should automatically rotate when the device configuration changes.
     * @param shouldRotate True, to rotate the camera automatically on configuration changes.
     */
    public abstract void rotateOnConfigurationChanges(boolean shouldRotate);

    /**
     * Should return true if automatic rotation is enabled for this camera when the configuration
     * changes due to user rotating the phone or portrait/landscape toggle.
     * @return Is automatic camera rotation application enabled
     */
    public abstract boolean willRotateOnConfigurationChanges();

    /**
     * Returns the view to preview image device capture in the {@link BroadcastConfiguration.AspectMode#FIT} mode.
     *
     * @see ImageDevice#getPreviewTextureView()
     */
    public ImagePreviewView getPreviewView(){
        // The no-argument getPreviewView gives the texture-based preview, not the surface view.
        return getPreviewTextureView();
    }

    /**
     * Returns the view to preview image device capture in the given aspect mode.
     *
     * @see ImageDevice#getPreviewTextureView(BroadcastConfiguration.AspectMode)
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        return getPreviewTextureView(aspectMode);
    }

    /**
     * Returns the view to preview image device capture in the {@link BroadcastConfiguration.AspectMode#FIT} mode.
     *
     * @see ImageDevice#getPreviewSurfaceView()
     * @see ImageDevice#getPreviewTextureView(BroadcastConfiguration.AspectMode)
     */
    public ImagePreviewView getPreviewTextureView() {
        // FIT is the aspect mode used by every no-argument preview getter.
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns the {@link android.view.SurfaceView} for the image device.
     *
     * @see ImageDevice#getPreviewTextureView()
     * @see ImageDevice#getPreviewSurfaceView(BroadcastConfiguration.AspectMode)
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns a representation of the device preview that provides a {@link android.view.Surface} that child
     * class can utilize in a backend specific manner. Using one of the other preview methods is
     * recommended.
     *
     * @see ImageDevice#getPreviewTextureView()
     * @see ImageDevice#getPreviewSurfaceView()
     * @see ImageDevice#getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode)
     */
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        // This is the lowest-level preview. The texture and surface views above are the
        // recommended alternatives.
        return getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Returns the {@link android.view.TextureView} for the image device.
     *
     * @see ImageDevice#getPreviewTextureView()
     */
    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Returns the {@link android.view.SurfaceView} for the image device.
     *
     * @see ImageDevice#getPreviewSurfaceView()
     */
    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Returns a representation of the device preview that provides a {@link android.view.Surface} that child
     * class can utilize in a backend specific manner.
     *
     * @see ImageDevice#getPreviewSurfaceTarget()
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Sets a callback that handles the frame captured if a frame processing mode is enabled.
     * It must be implemented by any device with frame processing enabled.
     * @param callback null to disable the callback, or a callback implementation that the device
     *                 calls each time a frame is captured.
     */
    public abstract void setOnFrameCallback(@Nullable FrameCallback callback);
}
