package com.amazonaws.ivs.broadcast;

import android.view.Surface;

/**
 * The preview of an image device as the {@link Surface} it is drawn into.
 */
public class ImagePreviewSurfaceTarget {
    /** @hide */
    ImagePreviewSurfaceTarget() {
    }
}
