/*
 * Only surfaceChanged acts: it sends the new width and height, in pixels, to the page as a map.
 * Creation and destruction are ignored. Android calls surfaceChanged at least once after creation,
 * so the first size is reported without a create handler.
 */
package com.syvonix.mop.plugins.apis.live

import android.view.SurfaceHolder
import com.syvonix.lib.applet.interfaces.ILivePlayer
import org.webrtc.SurfaceViewRenderer

/**
 * Tells the page the new size of a same-layer player's surface.
 */
class SameLayerSurfaceSizeChangeCallback(
        view: SurfaceViewRenderer,
        private val callback: ILivePlayer.Callback
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        callback.onSameLayerSurfaceSizeChange(mutableMapOf<String, Any>("width" to width, "height" to height))
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
