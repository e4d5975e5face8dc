/*
 * A surface-backed image device for screen capture. It passes no frame callback, so frames reach
 * Java only after setOnFrameCallback.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;

/**
 * The screen captured through a media projection, as an image device.
 */
public class ScreenSource extends SurfaceSource {

    /** @hide */
    ScreenSource(Context context, Device.Descriptor descriptor, Handler handler, String tag, long handle) {
        super(context, descriptor, null, handler, tag, handle);
    }
}
