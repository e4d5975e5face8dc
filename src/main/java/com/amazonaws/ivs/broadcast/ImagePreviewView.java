/*
 * A TextureView subclass with a package-private constructor, so previews come from the library,
 * not the application.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.TextureView;

/**
 * A {@link TextureView} that shows the preview of an image device or a session.
 */
public class ImagePreviewView extends TextureView {
    /** @hide */
    ImagePreviewView(Context context) {
        super(context);
    }
}
