/*
 * Turns the default display's rotation into the radian values of ImageDevice.Rotation and reports
 * each change through a Float callback. The constructor reads the rotation once and then registers
 * a display listener on the main looper. Each change event for the default display reads the
 * rotation again, and the callback runs only when the value differs from the last one reported. A
 * missing DisplayManager or display counts as rotation 0. With no manager nothing is ever
 * reported, and release unregisters the listener.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

/**
 * Follows the rotation of the device's default display and reports each change, in radians, to
 * the callback it was given. Changes arrive on the main thread.
 */
class OrientationManager {
    /**
     * The rotation last reported, in radians. It starts as the display's rotation when the manager
     * is created, so a device added before any change can still be given the current rotation.
     */
    double lastNotifiedOrientation;

    private final DisplayManager displayManager;
    private final TypedLambda<Float> onRotation;
    private final DisplayManager.DisplayListener listener;

    OrientationManager(Context context, TypedLambda<Float> onRotation) {
        this.onRotation = onRotation;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Read before the listener exists, so the first reported change is measured against the
        // state at construction.
        lastNotifiedOrientation = currentRotation();
        listener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {}

            @Override
            public void onDisplayRemoved(int displayId) {}

            @Override
            public void onDisplayChanged(int displayId) {
                // Changes on other displays are ignored.
                if (displayId == Display.DEFAULT_DISPLAY) {
                    notifyIfRotated();
                }
            }
        };
        // With no DisplayManager no listener is registered, and release later does nothing.
        if (displayManager != null) {
            displayManager.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Stops following the display. No callback follows.
     */
    void release() {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(listener);
        }
    }

    private void notifyIfRotated() {
        float rotation = currentRotation();
        // Other display changes (size, state) do not repeat the last rotation.
        if (rotation != (float) lastNotifiedOrientation) {
            // The field is a double but holds the float just reported, so comparing through a
            // float cast is exact. For example, turning from 90 to 180 reports ROTATION_180's
            // radians once, and a later event with the same rotation makes no call.
            lastNotifiedOrientation = rotation;
            onRotation.op(rotation);
        }
    }

    /**
     * The default display's rotation as one of the ImageDevice.Rotation values; 0 when there is
     * no display.
     */
    private float currentRotation() {
        // A missing manager and a missing display take the same path and give ROTATION_0.
        Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            return ImageDevice.Rotation.ROTATION_0.radians;
        }
        // Any value outside the three listed cases, including ROTATION_0, maps to ROTATION_0's
        // radians.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return ImageDevice.Rotation.ROTATION_90.radians;
            case Surface.ROTATION_180:
                return ImageDevice.Rotation.ROTATION_180.radians;
            case Surface.ROTATION_270:
                return ImageDevice.Rotation.ROTATION_270.radians;
            default:
                return ImageDevice.Rotation.ROTATION_0.radians;
        }
    }
}
