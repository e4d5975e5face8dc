// Stand-in for the live engine's pusher (the engine is not rebuilt here): keeps camera, microphone and quality
// state, connects to the push URL's host and port, reconnects each second after a failure or drop until
// stopped, and reports to its observer what happened to that connection.
package io.anyrtc.live

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import org.webrtc.SurfaceViewRenderer

/**
 * A connection's listener reconnects after a drop only while that connection is still the current
 * one, so stopPush, which clears it, and startPush, which replaces it, end the retry loop; each
 * retry reports Disconnected and then Reconnecting. Camera, microphone, mirror and render settings
 * are only stored, and statistics count the bytes read from the push server, giving the chosen
 * resolution as the size only while the camera runs and video is not paused.
 */
class ArLivePusher internal constructor(val deviceManager: ArLiveDeviceManager) {

    companion object {
        private const val RECONNECT_DELAY_MS = 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var observer: ArLivePusherObserver? = null
    private var connection: ArLiveConnection? = null
    private var connected = false
    private var renderView: SurfaceViewRenderer? = null
    private var renderMirror = ArLiveDef.ArLiveMirrorType.ArLiveMirrorTypeEnable
    private var encoderMirror = false
    private var resolution = ArLiveDef.ArLiveVideoResolution.ArLiveVideoResolution640x480
    private var cameraStarted = false
    private var microphoneStarted = false
    private var audioPaused = false
    private var videoPaused = false

    /** 1 while connected to the push server, else 0. */
    val isPushing: Int
        get() = if (connected) 1 else 0

    fun setObserver(observer: ArLivePusherObserver) {
        this.observer = observer
    }

    fun setRenderView(view: SurfaceViewRenderer) {
        renderView = view
    }

    fun setRenderMirror(type: ArLiveDef.ArLiveMirrorType) {
        renderMirror = type
    }

    fun setEncoderMirror(mirror: Boolean) {
        encoderMirror = mirror
    }

    fun setVideoQuality(param: ArLiveDef.ArLiveVideoEncoderParam) {
        resolution = param.videoResolution
    }

    fun startCamera(frontCamera: Boolean) {
        deviceManager.isFrontCamera = frontCamera
        cameraStarted = true
    }

    fun stopCamera() {
        cameraStarted = false
    }

    fun startMicrophone() {
        microphoneStarted = true
    }

    fun pauseAudio(): Int {
        audioPaused = true
        return 0
    }

    fun resumeAudio(): Int {
        audioPaused = false
        return 0
    }

    fun pauseVideo(): Int {
        videoPaused = true
        return 0
    }

    fun resumeVideo(): Int {
        videoPaused = false
        return 0
    }

    /** 0 when the connection is started; an empty or malformed URL is refused. */
    fun startPush(url: String): Int {
        val address = ArLiveConnection.addressOf(url) ?: return ArLiveConnection.ERR_INVALID_URL
        connection?.close()
        connected = false
        connect(address, 0, ArLiveDef.ArLivePushStatus.ArLivePushStatusConnecting)
        return 0
    }

    /** Reports Stop when a push was running or reconnecting. */
    fun stopPush(): Int {
        if (connection != null) {
            connection?.close()
            connection = null
            connected = false
            handler.post { report(ArLiveDef.ArLivePushStatus.ArLivePushStatusStop) }
        }
        return 0
    }

    fun releasePusher() {
        stopPush()
        stopCamera()
        observer = null
        renderView = null
    }

    private fun connect(address: InetSocketAddress, delayMs: Long, connecting: ArLiveDef.ArLivePushStatus) {
        lateinit var self: ArLiveConnection
        self = ArLiveConnection(address, object : ArLiveConnection.Listener {
            override fun onConnecting() = report(connecting)

            override fun onConnected() {
                connected = true
                report(ArLiveDef.ArLivePushStatus.ArLivePushStatusConnectSuccess)
            }

            override fun onClosed() {
                connected = false
                report(ArLiveDef.ArLivePushStatus.ArLivePushStatusDisconnected)
                if (connection === self) connect(address, RECONNECT_DELAY_MS, ArLiveDef.ArLivePushStatus.ArLivePushStatusReconnecting)
            }

            override fun onTick(bytes: Long, reads: Int, connectedMs: Long) {
                val video = cameraStarted && !videoPaused
                observer?.onStatisticsUpdate(ArLiveDef.ArLivePusherStatistics(0, (bytes * 8).toInt(), reads,
                        if (video) resolution.height else 0, if (video) resolution.width else 0))
            }
        })
        connection = self
        self.open(delayMs)
    }

    private fun report(status: ArLiveDef.ArLivePushStatus) {
        observer?.onPushStatusUpdate(status, status.toString(), Bundle())
    }
}
