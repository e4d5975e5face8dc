// Stand-in for the live engine's player (the engine is not rebuilt here): keeps the state it is given, connects
// to the stream URL's host and port and reports to its observer what happened to that connection.
package io.anyrtc.live

import android.os.Bundle
import org.webrtc.SurfaceViewRenderer

/**
 * Each startPlay closes any earlier connection and opens a new one at once; its listener turns
 * connecting, connected and closed into Loading, Playing and Stop, sent as both audio and video
 * status, and passes each second's counts to measured. The render view, fill mode, rotation, cache
 * times and OEM are only stored, so nothing is drawn, and pausing only zeroes the reported frames
 * and volume.
 */
class ArLivePlayer internal constructor() {

    private var observer: ArLivePlayerObserver? = null
    private var connection: ArLiveConnection? = null
    private var renderView: SurfaceViewRenderer? = null
    private var audioPaused = false
    private var videoPaused = false
    private var playOutVolume = 100
    private var volumeIntervalMs = 0
    private var minCache = 1.0f
    private var maxCache = 3.0f
    private var oem = ArLiveDef.ArLiveOem.ArLiveOemDefault
    private var fillMode = ArLiveDef.ArLiveFillMode.ArLiveFillModeFill
    private var rotation = ArLiveDef.ArLiveRotation.ArLiveRotation0
    private var firstFrameRendered = false

    fun setObserver(observer: ArLivePlayerObserver) {
        this.observer = observer
    }

    fun setRenderView(view: SurfaceViewRenderer) {
        renderView = view
    }

    fun setRenderFillMode(mode: ArLiveDef.ArLiveFillMode) {
        fillMode = mode
    }

    fun setRenderRotation(rotation: ArLiveDef.ArLiveRotation) {
        this.rotation = rotation
    }

    fun setCacheParams(minTime: Float, maxTime: Float) {
        minCache = minTime
        maxCache = maxTime
    }

    fun setLiveOem(oem: ArLiveDef.ArLiveOem) {
        this.oem = oem
    }

    fun setPlayOutVolume(volume: Int) {
        playOutVolume = volume
    }

    fun enableVolumeEvaluation(intervalMs: Int) {
        volumeIntervalMs = intervalMs
    }

    /** 0 when the connection is started; an empty or malformed URL is refused. */
    fun startPlay(url: String): Int {
        val address = ArLiveConnection.addressOf(url) ?: return ArLiveConnection.ERR_INVALID_URL
        connection?.close()
        audioPaused = false
        videoPaused = false
        firstFrameRendered = false
        connection = ArLiveConnection(address, object : ArLiveConnection.Listener {
            override fun onConnecting() = report(ArLiveDef.ArLivePlayStatus.ArLivePlayStatusLoading)

            override fun onConnected() = report(ArLiveDef.ArLivePlayStatus.ArLivePlayStatusPlaying)

            override fun onClosed() {
                connection = null
                report(ArLiveDef.ArLivePlayStatus.ArLivePlayStatusStop)
            }

            override fun onTick(bytes: Long, reads: Int, connectedMs: Long) = measured(bytes, reads, connectedMs)
        }).also { it.open(0) }
        return 0
    }

    fun stopPlay(): Int {
        connection?.close()
        connection = null
        return 0
    }

    fun pauseAudio(): Int {
        audioPaused = true
        return 0
    }

    fun pauseVideo(): Int {
        videoPaused = true
        return 0
    }

    fun resumeAudio(): Int {
        audioPaused = false
        return 0
    }

    fun resumeVideo(): Int {
        videoPaused = false
        return 0
    }

    fun releasePlayer() {
        stopPlay()
        observer = null
        renderView = null
    }

    private fun report(status: ArLiveDef.ArLivePlayStatus) {
        val reason = ArLiveDef.ArLiveStatusChangeReason.ArLiveStatusChangeReasonInternal
        observer?.onAudioPlayStatusUpdate(this, status, reason, Bundle())
        observer?.onVideoPlayStatusUpdate(this, status, reason, Bundle())
    }

    /** The stream is not decoded: each read counts as a frame, and all bits as video bitrate. */
    private fun measured(bytes: Long, reads: Int, connectedMs: Long) {
        val shown = !videoPaused && bytes > 0
        observer?.onStatisticsUpdate(this, ArLiveDef.ArLivePlayerStatistics(0, (bytes * 8).toInt(), if (shown) reads else 0, 0, 0))
        if (shown) {
            if (!firstFrameRendered) {
                firstFrameRendered = true
                observer?.onFirstVideoFrameRender(this, connectedMs.toInt())
            }
            observer?.onFrameRendered(this)
        }
        if (volumeIntervalMs > 0) {
            observer?.onPlayoutVolumeUpdate(this, if (audioPaused || bytes == 0L) 0 else playOutVolume)
        }
    }
}
