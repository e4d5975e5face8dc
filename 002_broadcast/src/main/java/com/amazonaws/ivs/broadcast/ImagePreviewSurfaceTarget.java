package com.amazonaws.ivs.broadcast;

import android.view.Surface;

/**
 * The preview of an image device as the {@link Surface} it is drawn into.
 */
public class ImagePreviewSurfaceTarget {
    private final Surface surface;

    /** @hide */
    ImagePreviewSurfaceTarget(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }
}
