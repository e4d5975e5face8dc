/*
 * Wraps a native live-streaming pusher behind the ILivePusher interface so an applet page can show
 * a camera preview and push audio and video to a URL. onCreateLivePusher builds the engine, the
 * pusher and a WebRTC SurfaceViewRenderer, requests the record and camera scopes, installs the
 * observer and applies the initial mode and autopush. onUpdateLivePusher compares new params with
 * the stored ones and applies only what changed. startPush, stop, pause, resume and the observer
 * callbacks all read and write the shared controlStatus and isPushing, and a shared Handler holds
 * the delayed timeout that stops a push that never connects. Results reach the page through the
 * callback as state, net-status and error maps tagged with the native view id.
 */
package com.syvonix.mop.plugins.apis.live

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import androidx.core.content.ContextCompat
import app.gson.GsonL
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog
import io.anyrtc.live.ArLiveDef
import io.anyrtc.live.ArLiveEngine
import io.anyrtc.live.ArLivePusher
import io.anyrtc.live.ArLivePusherObserver
import org.webrtc.SurfaceViewRenderer

/**
 * Most members touch lateinit fields that are set only in onCreateLivePusher, so calling them
 * before it throws UninitializedPropertyAccessException.
 */
class AnyLivePusher(internal val host: Host) : ILivePusher {

    companion object {
        private const val TAG = "AnyLivePusher"
        /**
         * Number of Reconnecting status updates the observer accepts: on the fourth it stops the
         * push and reports an error.
         */
        const val RETRY_TIMES = 4
        const val FRONT_TYPE = "front"
        const val BACK_TYPE = "back"
        const val MODE_SD = "SD"
        const val MODE_HD = "HD"
        const val MODE_FHD = "FHD"
        /**
         * controlStatus value written by resume(); isPushControlStatus and getState treat it as a
         * pushing state alongside 32.
         */
        const val RESUME = 300
        /**
         * When a hide or show request's data map holds this key mapped to
         * CONTROL_TYPE_BY_PAGE_VALUE, isByPageHideOrShow returns true.
         */
        const val CONTROL_TYPE_KEY = "CONTROL_TYPE"
        const val CONTROL_TYPE_BY_PAGE_VALUE = "byPageLifecycle"
    }

    /**
     * Backs setBooleanValue and getBooleanValue; a key that was never set reads as false.
     */
    private val bundle: Bundle = Bundle()

    internal lateinit var pusher: ArLivePusher

    private lateinit var liveEngine: ArLiveEngine

    internal lateinit var pusherParams: LivePusherParams

    private lateinit var showPusherParams: ShowNativeViewParams

    private lateinit var pusherStatusCallback: ILivePusher.Callback

    private lateinit var context: Context

    private lateinit var pusherView: SurfaceViewRenderer

    /**
     * Counts Reconnecting updates; it goes back to zero only when it reaches RETRY_TIMES.
     */
    private var retryCount: Int = 0

    /**
     * Last URL passed to pusher.startPush. startPush compares against it to skip a duplicate
     * start, and setMode reuses it to restart after a quality change.
     */
    private var pushURL: String = ""

    /**
     * 推流状态码, 由getState()对外返回
     */
    private var controlStatus: Int = 31

    /**
     * Created lazily, so it binds to the looper of the thread that first touches it; all delayed
     * timeout work runs through it.
     */
    internal val handler: Handler by lazy { Handler() }

    /**
     * The camera is usable only when both this system-permission flag and the applet-scope flag
     * below are true; see isCameraAllow.
     */
    internal var isCameraSystemAllow: Boolean = false

    internal var isCameraAppletAllow: Boolean = false

    internal var isRecordSystemAllow: Boolean = false

    internal var isRecordAppletAllow: Boolean = false

    /**
     * Set once the record scope has been resolved; senPermissionCompleteEvent waits for both this
     * flag and the camera completion flag.
     */
    internal var isRecordPermissionComplete: Boolean = false

    internal var isCameraPermissionComplete: Boolean = false

    /**
     * Written by the observer callbacks and by the control methods, and read by setMode and
     * getState; volatile makes writes from any thread visible to readers.
     */
    @Volatile
    private var isPushing = false

    /**
     * A single handler per pusher, returned by onCreateEventHandler whatever its arguments are.
     */
    private val eventHandler = LivePusherEventHandler(this)

    /**
     * 统计数据不能太频繁的同步到web
     */
    private var netSendTime: Long = 0

    /**
     * Calls pusherOperateSuccess after the block returns, or pusherOperateFail if the block throws
     * any Exception. The stack trace is printed and the exception goes no further.
     */
    internal fun pusherOperate(callback: INativeView.ICallback, block: () -> Unit) {
        try {
            block.invoke()
            pusherOperateSuccess(callback)
        } catch (e: Exception) {
            e.printStackTrace()
            pusherOperateFail(callback)
        }
    }

    /**
     * Both the Android permission and the applet scope must be granted; if either flag is false,
     * camera use is blocked.
     */
    internal fun isCameraAllow(): Boolean {
        FLog.d(TAG, "AnyLivePusher isCameraSystemAllow=$isCameraSystemAllow ; isCameraAppletAllow=$isCameraAppletAllow")
        return isCameraSystemAllow && isCameraAppletAllow
    }

    internal fun isRecordAllow(): Boolean {
        FLog.d(TAG, "AnyLivePusher isRecordSystemAllow=$isRecordSystemAllow ; isRecordAppletAllow=$isRecordAppletAllow")
        return isRecordSystemAllow && isRecordAppletAllow
    }

    /**
     * Record and camera are requested as two separate scope requests, each with its own callback
     * object that receives the pusher, the scope bean and the params.
     */
    private fun getPermission(params: LivePusherParams) {
        val scopeManager = AppletScopeManager(context, host.appId)

        /**
         * 小程序进入画中画, 只进行状态的mock, 不弹窗
         */
        if (showPusherParams.isPipMode) {
            pipModeMockScopeRequest(scopeManager, params)
            return
        }

        val scopeRequest = ScopeRequest()
        // The !! throws here if no bean is registered for this scope.
        val scopeBean = AppletScopeBean.getBean("scope.record")!!
        scopeRequest.addScope(scopeBean)
        scopeManager.requestScope(host, scopeRequest, RecordPermissionCallback(this, scopeBean, params))

        val cameraRequest = ScopeRequest()
        val cameraScopeBean = AppletScopeBean.getBean("scope.camera")!!
        cameraRequest.addScope(cameraScopeBean)
        scopeManager.requestScope(host, cameraRequest, CameraPermissionCallback(this, cameraScopeBean, params))
    }

    /**
     * Reads the applet scopes already stored instead of prompting. For record and for camera, an
     * allowed scope is then checked against the Android runtime permission, and the microphone
     * starts or the camera initialises only when both pass. A scope missing from the list leaves
     * its completion flag false, so the final senPermissionCompleteEvent emits only if both scopes
     * are present.
     */
    private fun pipModeMockScopeRequest(scopeManager: AppletScopeManager, params: LivePusherParams) {
        scopeManager.getAppletScopeList(false).forEach {
            if (it.scope == "scope.record") {
                isRecordAppletAllow = it.isAllow
                if (isRecordAppletAllow) {
                    isRecordSystemAllow = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (isRecordSystemAllow) {
                        pusher.startMicrophone()
                        setMicrophone(params)
                    } else {
                        sendPermissionDenied()
                    }
                } else {
                    sendNotAMic()
                }
                // Marked complete whatever the outcome, so a denied scope still counts toward the
                // completion event.
                isRecordPermissionComplete = true
            }

            if (it.scope == "scope.camera") {
                isCameraAppletAllow = it.isAllow
                if (isCameraAppletAllow) {
                    isCameraSystemAllow = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    if (isCameraSystemAllow) {
                        setInitCamera(params)
                    } else {
                        sendPermissionDenied()
                    }
                } else {
                    sendNotACamera()
                }
                isCameraPermissionComplete = true
            }
        }
        senPermissionCompleteEvent()
    }

    /**
     * Emits onPusherPermissionComplete only when both completion flags are true; calls made before
     * that do nothing.
     */
    internal fun senPermissionCompleteEvent() {
        if (isCameraPermissionComplete && isRecordPermissionComplete) {
            pusherStatusCallback.onStateChange(mutableMapOf<String, Any>("onPusherPermissionComplete" to "Complete"))
        }
    }

    /**
     * Audio stays paused unless both record permissions hold. After that, enableMic set to true or
     * null resumes audio and reports code 2027; only an explicit false pauses it.
     */
    internal fun setMicrophone(params: LivePusherParams) {
        if (!isRecordAllow()) {
            pusher.pauseAudio()
            return
        }
        if (params.enableMic != false) {
            pusher.resumeAudio()
            sendStartMic()
        } else {
            pusher.pauseAudio()
        }
    }

    /**
     * Starts capture unless enableCamera is explicitly false. Any devicePosition other than
     * BACK_TYPE, null included, selects startCamera(true). It does not check the permission flags
     * itself, so it relies on its caller having done so.
     */
    internal fun setInitCamera(params: LivePusherParams) {
        if (params.enableCamera != false) {
            if (params.devicePosition == BACK_TYPE) {
                pusher.startCamera(false)
            } else {
                pusher.startCamera(true)
            }
            sendStartCamera()
        }
    }

    /**
     * Used when enableCamera changes. It stops the camera if the camera is not allowed or is
     * explicitly disabled; otherwise it starts the camera at the new devicePosition and reports
     * code 1003.
     */
    private fun setUpdateCamera(params: LivePusherParams) {
        if (!isCameraAllow()) {
            stopCamera()
            return
        }
        if (params.enableCamera != false) {
            if (params.devicePosition == BACK_TYPE) {
                pusher.startCamera(false)
            } else {
                pusher.startCamera(true)
            }
            sendStartCamera()
        } else {
            stopCamera()
        }
    }

    internal fun stopCamera() {
        pusher.stopCamera()
    }

    /**
     * Starts capture at the stored pusherParams position. Unlike setInitCamera, it ignores
     * enableCamera and sends no state event.
     */
    internal fun startCamera() {
        if (!isCameraAllow()) {
            stopCamera()
            return
        }
        if (pusherParams.devicePosition == BACK_TYPE) {
            pusher.startCamera(false)
        } else {
            pusher.startCamera(true)
        }
    }

    /**
     * True for the values written by startPush and connect success (32), by pause (33) and by
     * resume (RESUME); the initial 31 and the stopped 34 give false.
     */
    internal fun isPushControlStatus(): Boolean {
        return controlStatus == 32 ||
                controlStatus == 33 ||
                controlStatus == RESUME
    }

    /**
     * Releases the pusher when the preview view leaves its window, so removing the view on its own
     * tears down the push.
     */
    private fun setViewWindowDetachListener(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {

            }

            override fun onViewDetachedFromWindow(v: View) {
                FLog.d(TAG, "AnyLivePusher onViewDetachedFromWindow")
                destroyPush()
            }
        })
    }

    /**
     * Any exception from release is printed and swallowed, so teardown from the detach listener or
     * from onDestroyLivePusher never throws.
     */
    private fun destroyPush() {
        try {
            pusher.releasePusher()
            // A pending push timeout would otherwise stop and report the released pusher.
            removeCallback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the incoming params with pusherParams, which still holds the previous values
     * because onUpdateLivePusher assigns the new ones only after this returns. Helpers that read
     * pusherParams, such as startPush and startCamera, therefore see the old values during this
     * call. Example: enableCamera going from false to true calls setUpdateCamera, which starts the
     * camera at params.devicePosition.
     */
    private fun updateProperty(params: LivePusherParams, context: Context) {

        if (params.enableCamera != pusherParams.enableCamera) {
            setUpdateCamera(params)
        } else if (params.devicePosition != pusherParams.devicePosition && params.enableCamera != false && isCameraAllow()) {
            // switchCamera() toggles, so it runs only when the position actually changed and the
            // camera is on and allowed, and not after setUpdateCamera() started it at the new one.
            pusher.deviceManager.switchCamera()
        }

        // The microphone is touched only when enableMic changes; a permission change alone is not
        // reapplied here.
        if (params.enableMic != pusherParams.enableMic) {
            setMicrophone(params)
        }

        if (params.mode != pusherParams.mode) {
            setMode(params)
        }
        // Autopush fires on every update that is visible and has a URL. startPush itself returns
        // early when the state is already 32 on the same URL.
        if (params.hide != true && params.autopush == true && !params.url.isNullOrEmpty()) {
            startPush(params.url)
        }
        // hide runs last, so it stops any push that the block above just started.
        if (params.hide == true) {
            stop()
        }
    }

    /**
     * Does nothing in the initial state 31 or when already at 34. Otherwise it stops the push and
     * the camera and sets the state to 34; the stop code is only logged.
     */
    internal fun stop() {
        if (controlStatus != 34
                && controlStatus != 31) {
            val stopCode = pusher.stopPush()
            controlStatus = 34
            isPushing = false
            stopCamera()
            FLog.d(TAG, "AnyLivePusher stop stopCode=$stopCode  pushURL=$pushURL")
        }
    }

    /**
     * True only when data holds CONTROL_TYPE_KEY mapped to CONTROL_TYPE_BY_PAGE_VALUE; a null map
     * or a missing key gives false.
     */
    internal fun isByPageHideOrShow(data: Map<String, Any?>?): Boolean {
        return data != null && data.containsKey(CONTROL_TYPE_KEY)
                && data[CONTROL_TYPE_KEY] == CONTROL_TYPE_BY_PAGE_VALUE
    }

    /**
     * Pauses audio and video without ending the stream and sets the state to 33. It is skipped
     * from 31 or when already at 33; from 34 it still moves the state to 33.
     */
    internal fun pause(byPageHide: Boolean = false) {
        if (controlStatus != 33
                && controlStatus != 31) {
            val pauseAudioCode = pusher.pauseAudio()
            val code = pusher.pauseVideo()
            controlStatus = 33
            isPushing = false
            FLog.d(TAG, "AnyLivePusher pause byPageHide = $byPageHide  pauseAudioCode=$pauseAudioCode ; pauseVideoCode=$code  pushURL=$pushURL")
        }
    }

    /**
     * Resumes audio only when enableMic is not false and recording is allowed, and video only when
     * the camera is allowed, yet it always sets RESUME. It is skipped from 31 or when already at
     * RESUME.
     */
    internal fun resume(byPageShow: Boolean = false) {
        if (controlStatus != RESUME &&
                controlStatus != 31) {
            if (pusherParams.enableMic != false && isRecordAllow()) {
                val code = pusher.resumeAudio()
                FLog.d(TAG, "AnyLivePusher resumeAudio$code pushURL=$pushURL")
            }
            if (isCameraAllow()) {
                val code = pusher.resumeVideo()
                FLog.d(TAG, "AnyLivePusher resume  byPageShow=$byPageShow resumeVideoCode=$code pushURL=$pushURL")
            }
            controlStatus = RESUME
        }
    }

    /**
     * Checks run in order: with no permission at all it reports invokeLivePusherTask:fail, with an
     * empty URL it returns silently, and state 32 with the same URL counts as a duplicate and
     * returns. A zero start code sets the state to 32 and schedules illegalPushURL after 2000 ms,
     * which waits another 4000 ms, so the stop lands 6000 ms later. A non-zero code waits only
     * 4000 ms. Connect success in the observer cancels both.
     */
    internal fun startPush(url: String?) {
        // Either permission is enough; for example, a push with only the microphone allowed
        // carries on.
        if (!isCameraAllow() && !isRecordAllow()) {
            sendNoPermissionPush()
            return
        }
        if (url.isNullOrEmpty()) {
            return
        }
        if (controlStatus == 32 && url == pushURL) {
            return
        }

        if (pusherParams.enableCamera != false) {
            startCamera()
        }
        // Example: state 34 with url equal to pushURL skips stopPush, while the same URL in state
        // 33, or any new URL, stops the old push first.
        if ((controlStatus != 34
                        && controlStatus != 31) || url != pushURL) {
            pusher.stopPush()
        }
        // Drops any timeout left by an earlier start so it cannot stop this new push.
        removeCallback()
        val code = pusher.startPush(url)
        pushURL = url ?: ""
        if (code == 0) {
            controlStatus = 32
            handler.postDelayed({ illegalPushURL() }, 2000)
        } else {
            illegalPushURL()
        }
        FLog.d(TAG, "ArLivePusher startPush code=$code  url=$url")
    }

    /**
     * After 4000 ms it forces a stop of the push and the camera, sets the state to 34 and sends
     * the -1307 state event; removeCallback cancels it before then.
     */
    private fun illegalPushURL() {
        handler.postDelayed({
            pusher.stopPush()
            stopCamera()
            controlStatus = 34
            sendError()
        }, 4000)
    }

    /**
     * Runs at creation after the observer is installed: resumes video, applies the quality mode,
     * and autopushes when the view is visible and has a URL.
     */
    private fun setInitProperty(params: LivePusherParams, context: Context) {
        FLog.d(TAG, "AnyLivePusher setInitProperty")
        pusher.resumeVideo()
        setMode(params)
        if (params.hide != true && params.autopush == true && !params.url.isNullOrEmpty()) {
            startPush(params.url)
        }
    }

    /**
     * Quality is changed on a stopped pusher: if isPushing is set, it stops, applies the encoder
     * resolution and restarts at pushURL. The mapping is FHD 1280x720, HD 960x540, SD 640x360, and
     * anything else, null included, 640x480.
     */
    private fun setMode(params: LivePusherParams) {
        var hasStop = false
        if (isPushing) {
            hasStop = true
            stop()
        }
        when (params.mode) {
            MODE_FHD -> {
                pusher.setVideoQuality(ArLiveDef.ArLiveVideoEncoderParam(ArLiveDef.ArLiveVideoResolution.ArLiveVideoResolution1280x720))
            }
            MODE_SD -> {
                pusher.setVideoQuality(ArLiveDef.ArLiveVideoEncoderParam(ArLiveDef.ArLiveVideoResolution.ArLiveVideoResolution640x360))
            }
            MODE_HD -> {
                pusher.setVideoQuality(ArLiveDef.ArLiveVideoEncoderParam(ArLiveDef.ArLiveVideoResolution.ArLiveVideoResolution960x540))
            }
            else -> {
                pusher.setVideoQuality(ArLiveDef.ArLiveVideoEncoderParam(ArLiveDef.ArLiveVideoResolution.ArLiveVideoResolution640x480))
            }
        }
        // stop() has set the state to 34, so startPush does not treat this as a duplicate and
        // restarts at the saved URL.
        if (hasStop) startPush(pushURL)
    }

    /**
     * Each send* helper wraps sendStateChange or sendError with a fixed code and message that the
     * page receives.
     */
    private fun sendResolution(width: Int, height: Int) {
        sendStateChange(1005, "Video resolution changed. width:$width height:$height")
    }

    private fun sendBitrate(bitrate: Int) {
        sendStateChange(1006, "Video bitrate changed. bitrate:$bitrate")
    }

    private fun sendStartMic() {
        sendStateChange(2027, "Start microphone capture success.")
    }

    private fun sendStartCamera() {
        sendStateChange(1003, "Start camera capture success.")
    }

    /**
     * The encoder output is never mirrored. Only the local preview mirrors, and only for a
     * position other than BACK_TYPE.
     */
    private fun mirror() {
        if (pusherParams.devicePosition == BACK_TYPE) {
            pusher.setEncoderMirror(false)
            pusher.setRenderMirror(ArLiveDef.ArLiveMirrorType.ArLiveMirrorTypeDisable)
        } else {
            pusher.setEncoderMirror(false)
            pusher.setRenderMirror(ArLiveDef.ArLiveMirrorType.ArLiveMirrorTypeEnable)
        }
    }

    private fun sendCaptureFirstFrame() {
        sendStateChange(1007, "Capture first video frame.")
    }

    private fun sendStartHE() {
        sendStateChange(1008, "Start Hardware encoder.")
    }

    private fun sendConnect() {
        sendStateChange(1001, "Connect server success.")
    }

    private fun sendBeginPush() {
        sendStateChange(1002, "Begin push.")
    }

    private fun sendReconnect() {
        sendStateChange(1102, "Reconnecting sever.")
    }

    private fun sendError() {
        sendStateChange(-1307, "Disconnect to server.")
    }

    internal fun sendNotACamera() {
        sendError(10001, "Not allowed to use camera.", 102)
    }

    internal fun sendNotAMic() {
        sendError(10002, "Not allowed to use microphone.", 102)
    }

    internal fun sendPermissionDenied() {
        sendError(null, "fail system permission denied.", 1107013)
    }

    internal fun sendNoPermissionPush() {
        sendError(null, "invokeLivePusherTask:fail", null)
    }

    /**
     * Builds the map the page receives as a state change, holding code, nativeViewId and message.
     */
    private fun sendStateChange(code: Int, message: String) {
        val status: MutableMap<String, Any> = mutableMapOf()
        status["code"] = code
        status["nativeViewId"] = showPusherParams.nativeViewId
        status["message"] = message
        pusherStatusCallback.onStateChange(status)
        FLog.d(TAG, "sendStateChange  status = $status ")
    }

    /**
     * Bitrates are divided by 100 and truncated, so 12345 becomes 123; fps and the frame
     * dimensions pass through unchanged.
     */
    private fun sendNetStateChange(statistics: ArLiveDef.ArLivePusherStatistics) {
        val info: MutableMap<String, Any> = mutableMapOf()
        info["audioBitrate"] = (statistics.audioBitrate / 100.0).toInt()  //主播端音频的码率
        info["videoBitrate"] = (statistics.videoBitrate / 100.0).toInt()
        info["videoFPS"] = statistics.fps
        info["videoHeight"] = statistics.height
        info["videoWidth"] = statistics.width

        val statuses: MutableMap<String, Any> = mutableMapOf()
        statuses["info"] = info
        statuses["nativeViewId"] = showPusherParams.nativeViewId
        pusherStatusCallback.onNetStatus(statuses)
    }

    /**
     * errCode and errno are added only when non-null, so sendNoPermissionPush sends just
     * nativeViewId and errMsg.
     */
    private fun sendError(errCode: Int? = null, errMsg: String, errno: Int? = null) {
        val status: MutableMap<String, Any> = mutableMapOf()
        if (errCode != null) status["errCode"] = errCode
        status["nativeViewId"] = showPusherParams.nativeViewId
        status["errMsg"] = errMsg
        if (errno != null) status["errno"] = errno
        pusherStatusCallback.onError(status)
        FLog.d(TAG, "sendStateChange  status = $status ")
    }

    /**
     * Maps engine push-status updates onto controlStatus, isPushing and page events, and limits
     * how often statistics reach the page.
     */
    private fun setObserver() {
        pusher.setObserver(object : ArLivePusherObserver() {
            override fun onPushStatusUpdate(status: ArLiveDef.ArLivePushStatus?, msg: String?, extraInfo: Bundle?) {
                super.onPushStatusUpdate(status, msg, extraInfo)
                FLog.d(TAG, "ArLivePusher onPushStatusUpdate $status $msg $extraInfo")
                when (status) {
                    ArLiveDef.ArLivePushStatus.ArLivePushStatusConnecting -> {
                        FLog.d(TAG, "ArLivePusher  $status 连接中....")
                    }
                    // Cancels the pending timeout from startPush before it can stop this push,
                    // then emits codes 1008, 1001 and 1002 in that order.
                    ArLiveDef.ArLivePushStatus.ArLivePushStatusConnectSuccess -> {
                        removeCallback()
                        FLog.d(TAG, "ArLivePusher  $status 连接成功....")
                        controlStatus = 32
                        sendStartHE()
                        sendConnect()
                        sendBeginPush()
                    }
                    ArLiveDef.ArLivePushStatus.ArLivePushStatusDisconnected -> {
                        isPushing = false
                        FLog.d(TAG, "ArLivePusher  $status 连接断开....")
                    }
                    // Example: the fourth Reconnecting update raises retryCount to 4, stops the
                    // push and the camera, resets the count, and calls this observer's own
                    // onError, which sends -1307.
                    ArLiveDef.ArLivePushStatus.ArLivePushStatusReconnecting -> {
                        sendReconnect()
                        ++retryCount
                        if (retryCount >= RETRY_TIMES) {
                            retryCount = 0
                            pusher.stopPush()
                            stopCamera()
                            onError(-1, null, null)
                        }
                        FLog.d(TAG, "ArLivePusher  $status 重连中....$retryCount")
                    }
                    ArLiveDef.ArLivePushStatus.ArLivePushStatusStop -> {
                        controlStatus = 34
                        isPushing = false
                        FLog.d(TAG, "ArLivePusher  $status 停止....")
                    }
                }
            }

            override fun onStatisticsUpdate(statistics: ArLiveDef.ArLivePusherStatistics?) {
                super.onStatisticsUpdate(statistics)
                // isPushing is refreshed from the engine on every statistics update, before the
                // throttle check, so getState follows it even when nothing is sent.
                isPushing = pusher.isPushing == 1
                // At most one net-status event is sent per 2000 ms. A null statistics object
                // leaves netSendTime unchanged, so the next update can send.
                if (System.currentTimeMillis() - netSendTime < 2000) {
                    return
                }
                netSendTime = if (statistics != null) {
                    sendNetStateChange(statistics)
                    System.currentTimeMillis()
                } else {
                    return
                }
            }

            override fun onCaptureFirstAudioFrame() {
                super.onCaptureFirstAudioFrame()
                FLog.d(TAG, "ArLivePusher onCaptureFirstAudioFrame ")
            }

            override fun onCaptureFirstVideoFrame() {
                super.onCaptureFirstVideoFrame()
                FLog.d(TAG, "ArLivePusher onCaptureFirstVideoFrame ")
            }

            override fun onError(code: Int, msg: String?, extraInfo: Bundle?) {
                super.onError(code, msg, extraInfo)
                FLog.d(TAG, "ArLivePusher   onError.... $code  $msg")
                sendError()
                isPushing = false
            }
        })
    }

    /**
     * Passing null clears every pending runnable and message on the handler, not only the timeout.
     */
    private fun removeCallback() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns controlStatus directly except in 32 or RESUME. In those two states it reports 37
     * while the engine says it is pushing and 32 otherwise, so a resumed push reads as 32 or 37,
     * never 300.
     */
    fun getState(): Int {
        if (controlStatus != RESUME && controlStatus != 32) {
            return controlStatus
        }
        return if (isPushing) 37 else 32
    }

    override fun setBooleanValue(key: String, value: Boolean) {
        bundle.putBoolean(key, value)
    }

    override fun getBooleanValue(key: String): Boolean {
        return bundle.getBoolean(key)
    }

    override fun getLivePusherParams(): LivePusherParams {
        return pusherParams
    }

    override fun getShowNativeViewParams(): ShowNativeViewParams {
        return showPusherParams
    }

    override fun onCreateEventHandler(
            context: Context,
            nativeViewId: String,
            view: View
    ): ILivePusher.EventHandler {
        return eventHandler
    }

    /**
     * Order matters: context, view params, callback and params are stored before anything reads
     * them. In same-layer, non-PiP mode, setting the render view, requesting permissions and
     * disabling the preview mirror wait for the renderer's listener; otherwise the first two run
     * at once. The observer is installed before setInitProperty so that events from an autopush
     * are reported.
     */
    override fun onCreateLivePusher(
            context: Context,
            params: LivePusherParams,
            nativeViewParams: ShowNativeViewParams,
            callback: ILivePusher.Callback
    ): View {
        FLog.d(TAG, "onCreateLivePusher params=${GsonL.toJson(params)}")
        this.context = context
        this.showPusherParams = nativeViewParams
        this.pusherStatusCallback = callback

        this.pusherParams = params
        liveEngine = ArLiveEngine.create(context)
        pusher = liveEngine.createArLivePusher()
        pusherView = SurfaceViewRenderer(context)

        if (showPusherParams.isSameLayer && !showPusherParams.isPipMode) {
            pusherView.setSameLayerRenderSetListener(object : org.webrtc.SurfaceViewRenderer.SameLayerRenderSetListener {
                override fun setSameLayerRenderSuccess(success: Boolean, surface: Surface?) {
                    pusher.setRenderView(pusherView)
                    getPermission(pusherParams)
                    pusher.setRenderMirror(ArLiveDef.ArLiveMirrorType.ArLiveMirrorTypeDisable)
                }
            })
        } else {
            pusher.setRenderView(pusherView)
            getPermission(pusherParams)
        }
        setViewWindowDetachListener(pusherView)
        setObserver()
        setInitProperty(params, context)
        return pusherView
    }

    /**
     * A null params is ignored entirely, and the new nativeViewParams are then dropped as well.
     */
    override fun onUpdateLivePusher(
            context: Context,
            params: LivePusherParams?,
            nativeViewParams: ShowNativeViewParams,
            view: View
    ) {
        FLog.d(TAG, "onUpdateLivePusher params=${GsonL.toJson(params)}")
        if (params != null) {
            updateProperty(params, context)
            pusherParams = params
            showPusherParams = nativeViewParams
        }
    }

    /**
     * Releases the pusher; the arguments are not used.
     */
    override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {
        FLog.d(TAG, "AnyLivePusher onDestroyLivePusher")
        destroyPush()
    }

    override fun onPagePause(isByNavigate: Boolean) {
    }

    /**
     * Rechecks the stored record scope: if it was allowed before and is not now, it reports
     * sendNotAMic. Only the applet flag is updated; the camera scope and any running audio are
     * left as they are.
     */
    override fun onPageResume(isByNavigate: Boolean) {
        val scopeManager = AppletScopeManager(context, host.appId)
        scopeManager.getAppletScopeList(false).forEach {
            if (it.scope == "scope.record") {
                if (isRecordAppletAllow && !it.isAllow) {
                    sendNotAMic()
                }
                isRecordAppletAllow = it.isAllow
            }
        }
    }
}
