/*
 * onScopeResult stores the applet-scope answer on the pusher. Only when the scope is granted does
 * it check and store the system CAMERA permission. With both granted it sets the camera up from
 * params; otherwise it sends the denial event for whichever check failed. In every case it marks
 * the camera side complete before calling senPermissionCompleteEvent.
 */
package com.syvonix.mop.plugins.apis.live

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The answer to the camera scope: the camera starts only with both the scope and the system
 * permission. The completion event fires once the record answer is in too.
 */
class CameraPermissionCallback(
        private val pusher: AnyLivePusher,
        private val scopeBean: AppletScopeBean,
        private val params: LivePusherParams
) : AppletScopeManager.ScopeCallback {

    override fun onScopeResult() {
        pusher.isCameraAppletAllow = scopeBean.isAllow
        if (pusher.isCameraAppletAllow) {
            // The system check runs only after the scope is granted. When the scope is refused,
            // isCameraSystemAllow keeps whatever value it had before.
            pusher.isCameraSystemAllow = ContextCompat.checkSelfPermission(
                    pusher.host.context,
                    Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            if (pusher.isCameraSystemAllow) {
                pusher.setInitCamera(params)
            } else {
                pusher.sendPermissionDenied()
            }
        } else {
            pusher.sendNotACamera()
        }
        // This is set before the completion call, so that call already sees the camera side as
        // finished.
        pusher.isCameraPermissionComplete = true
        pusher.senPermissionCompleteEvent()
    }
}
