/*
 * A SurfaceView subclass with a package-private constructor, so only library code creates these
 * previews.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A {@link SurfaceView} that shows the preview of an image device or a session.
 */
public class ImagePreviewSurfaceView extends SurfaceView {
    /** @hide */
    ImagePreviewSurfaceView(Context context) {
        super(context);
    }
}
