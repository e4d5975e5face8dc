/*
 * onScopeResult stores the applet-scope answer on the pusher. Only when the scope is granted does
 * it check and store the system RECORD_AUDIO permission. With both granted it starts the
 * microphone and applies params; otherwise it sends the denial event for whichever check failed.
 * In every case it marks the record side complete before calling senPermissionCompleteEvent.
 */
package com.syvonix.mop.plugins.apis.live

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The answer to the record scope: the microphone starts only with both the scope and the system
 * permission. The completion event fires once the camera answer is in too.
 */
class RecordPermissionCallback(
        private val pusher: AnyLivePusher,
        private val scopeBean: AppletScopeBean,
        private val params: LivePusherParams
) : AppletScopeManager.ScopeCallback {

    override fun onScopeResult() {
        pusher.isRecordAppletAllow = scopeBean.isAllow
        if (pusher.isRecordAppletAllow) {
            // Runs only after the scope is granted. When the scope is refused, isRecordSystemAllow
            // keeps its earlier value.
            pusher.isRecordSystemAllow = ContextCompat.checkSelfPermission(pusher.host.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (pusher.isRecordSystemAllow) {
                // The inner pusher's microphone is started first, and setMicrophone then applies
                // params to it.
                pusher.pusher.startMicrophone()
                pusher.setMicrophone(params)
            } else {
                pusher.sendPermissionDenied()
            }
        } else {
            pusher.sendNotAMic()
        }
        // This is set before the completion call, so that call already sees the record side as
        // finished.
        pusher.isRecordPermissionComplete = true
        pusher.senPermissionCompleteEvent()
    }
}
