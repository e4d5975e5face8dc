/*
 * Wraps an ArLive engine and player as a native live-stream view for a host page, turning applet
 * parameters into player settings and player events into state-change, network and volume
 * callbacks. onCreateLivePlayer builds the engine, the player and a SurfaceViewRenderer, attaches
 * the observer and applies the first parameters. onUpdateLivePlayer compares new parameters with
 * the stored ones before replacing them, and eventHandler maps play, pause, resume, stop and mute
 * commands onto the same private methods. controlStatus is the shared state read and written by
 * getState, the control methods and the observer. After an internal stop, a retry chain on the
 * main-thread handler restarts the stream up to RETRY_TIMES times before reporting loss.
 */
package com.syvonix.mop.plugins.apis.live

import app.gson.GsonL
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.log.FLog
import io.anyrtc.live.ArLiveDef
import io.anyrtc.live.ArLiveEngine
import io.anyrtc.live.ArLivePlayer
import io.anyrtc.live.ArLivePlayerObserver
import org.webrtc.SurfaceViewRenderer

/**
 * Every lateinit field is assigned in onCreateLivePlayer, so every other entry point must be
 * called after it.
 */
class AnyLivePlayer(private val host: Host) : ILivePlayer {

    companion object {
        private const val TAG = "AnyLivePlayer"
        /**
         * This is the controlStatus value after a successful resume (25 if a retry is running).
         * It is treated like 22 everywhere playback is checked.
         */
        const val RESUME = 200
        /**
         * The number of restarts the retry chain makes before the stream is reported lost.
         * retryEnd refills it whenever a stream starts, stops or plays again.
         */
        const val RETRY_TIMES = 3
    }

    private lateinit var player: ArLivePlayer
    private lateinit var liveEngine: ArLiveEngine
    private lateinit var playerView: SurfaceViewRenderer
    private lateinit var playerParams: LivePlayerParams
    private lateinit var showPlayerParams: ShowNativeViewParams
    private lateinit var playerStatusCallback: ILivePlayer.Callback
    private lateinit var context: Context
    /**
     * Backs getBooleanValue and setBooleanValue only. A key that was never set reads as false,
     * because that is the Bundle default.
     */
    private val bundle = Bundle()
    /**
     * The source last passed to the player. Retry restarts reuse it, and startPlay compares
     * against it to skip restarting the stream already playing.
     */
    private var playSrc = ""
    // 21 初始状态, 22 播放成功, 23 暂停, 24 停止, 25 重连中, 26 出错
    private var controlStatus = 21
    /**
     * Set by onFrameRendered only while playing (22 or RESUME), and cleared by stop, pause, stop
     * events and errors. getState reads it to report 27 instead of 22.
     */
    @Volatile
    private var isFrameRendering = false
    /**
     * Reset on every stop event, so the first-frame code 2003 is sent again after each restart.
     */
    private var isFirstFrameRendered = false
    /**
     * Set at the first rendered frame and never reset. Until then a Playing event leaves code 2004
     * to the first frame; after that every Playing event sends 2004 itself.
     */
    private var isSendFirstPlayState = false
    /**
     * Read only by updateProperty, so autoplay on an update is skipped while the page is paused.
     * The first start in setInitProperty ignores it.
     */
    private var isPageResumed = true
    @Volatile
    private var retryTimesWhenError = RETRY_TIMES
    private var isRetrying = false
    /**
     * Holds only retry runnables. removeCallbacksAndMessages(null) in retryEnd, pause and
     * destroyPlay clears all of them. The delayed post in showView uses its own Handler, so it is
     * not cleared by these calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each command reports success unless the call throws. A call that changes nothing, such as
     * pause in state 21, still reports success. The fullscreen, picture-in-picture and snapshot
     * handlers have empty bodies and do not call the callback.
     */
    private val eventHandler = object :
        ILivePlayer.EventHandler {
        override fun livePlayerExitFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback) {}
        override fun livePlayerExitPictureInPicture(data: Map<String, Any?>, callback: INativeView.ICallback) {}
        // Toggles mute rather than setting it, so two calls restore the earlier volume.
        override fun livePlayerMute(data: Map<String, Any?>, callback: INativeView.ICallback) {
            try {
                mute()
                playerOperateSuccess(callback)
            } catch (e: Exception) {
                e.printStackTrace()
                playerOperateFail(callback)
            }
        }

        // Plays the stored src. A hidden player reports failure. A null or empty src reports
        // success although startPlay does nothing with it.
        override fun livePlayerPlay(data: Map<String, Any?>, callback: INativeView.ICallback) {
            try {
                if (playerParams.hide == true) {
                    playerOperateFail(callback)
                    return
                }
                startPlay(playerParams.src)
                playerOperateSuccess(callback)
            } catch (e: Exception) {
                e.printStackTrace()
                playerOperateFail(callback)
            }
        }

        override fun liveplayerPause(data: Map<String, Any?>, callback: INativeView.ICallback) {
            try {
                pause()
                playerOperateSuccess(callback)
            } catch (e: Exception) {
                e.printStackTrace()
                playerOperateFail(callback)
            }
        }

        override fun liveplayerRequestFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback) {}
        override fun liveplayerResume(data: Map<String, Any?>, callback: INativeView.ICallback) {
            try {
                resume()
                playerOperateSuccess(callback)
            } catch (e: Exception) {
                e.printStackTrace()
                playerOperateFail(callback)
            }
        }

        override fun liveplayerSnapshot(data: Map<String, Any?>, callback: INativeView.ICallback) {}
        override fun liveplayerStop(data: Map<String, Any?>, callback: INativeView.ICallback) {
            try {
                stop()
                playerOperateSuccess(callback)
            } catch (e: Exception) {
                e.printStackTrace()
                playerOperateFail(callback)
            }
        }
    }

    /**
     * 22 and RESUME both come out as 22, or as 27 while frames render, so RESUME itself is never
     * returned. Every other state is returned unchanged.
     */
    override fun getState() = when (controlStatus) {
        22, RESUME ->
            // 27 表示正在渲染画面
            if (isFrameRendering) 27 else 22
        else -> controlStatus
    }

    override fun getBooleanValue(key: String): Boolean = bundle.getBoolean(key)

    override fun getLivePlayerParams(): LivePlayerParams = playerParams

    override fun getShowNativeViewParams(): ShowNativeViewParams = showPlayerParams

    override fun setBooleanValue(key: String, value: Boolean) {
        bundle.putBoolean(key, value)
    }

    private fun setSameLayerSurfaceSizeChange(playerView: SurfaceViewRenderer, callback: ILivePlayer.Callback) {
        playerView.holder.addCallback(SameLayerSurfaceSizeChangeCallback(playerView, callback))
    }

    /**
     * Removing the view from its window releases the player. onDestroyLivePlayer also releases it,
     * so destroyPlay can run twice, and its try/catch absorbs any exception this raises.
     */
    private fun setViewWindowDetachListener(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            override fun onViewDetachedFromWindow(v: View) {
                destroyPlay()
            }
        })
    }

    /**
     * Runs on every Playing event as well as here. It enables the volume reports that reach
     * onPlayoutVolumeUpdate.
     */
    private fun setInitPropertyNeedPlay() {
        player.enableVolumeEvaluation(1000)
    }

    /**
     * The audio route, cache, oem and fill mode are set before any autoplay start, and orientation
     * and rotation after it. With a wired headset, switchAudioMode gets false whatever soundMode
     * is. Otherwise soundMode "ear" gives false, and any other value, including null, gives true.
     */
    private fun setInitProperty(params: LivePlayerParams, nativeViewParams: ShowNativeViewParams) {
        if (LiveUtils.checkIsWired()) {
            LiveUtils.switchAudioMode(false)
        } else {
            LiveUtils.switchAudioMode(params.soundMode != "ear")
        }

        // checkCacheVal receives each raw value with a fallback of 1.0 for the minimum or 3.0 for
        // the maximum.
        val minCache = LiveUtils.checkCacheVal(params.minCache, 1.0f)
        val maxCache = LiveUtils.checkCacheVal(params.maxCache, 3.0f)
        player.setCacheParams(minCache, maxCache)

        if (LiveConfig.isWebRtcURL(params.src)) {
            setLiveOem(params)
        }

        setObjectFit(params)

        // Autoplay needs hide not true, autoplay exactly true (null counts as off) and a non-empty
        // src.
        if (params.hide != true && params.autoplay == true && !params.src.isNullOrEmpty()) {
            startPlay(params.src)
        }

        // setOrientation and setRotate both set the render rotation, so the value from setRotate
        // wins unless it returns early for a same-layer view that is not in PiP mode.
        setOrientation(params)
        setRotate(params, nativeViewParams)

    }


    /**
     * playerParams still holds the previous parameters here, because onUpdateLivePlayer replaces
     * them only after this method returns. Every comparison below is old against new.
     */
    private fun updateProperty(params: LivePlayerParams, nativeViewParams: ShowNativeViewParams) {

        if (playerParams.soundMode != params.soundMode) {
            if (LiveUtils.checkIsWired()) {
                LiveUtils.switchAudioMode(false)
            } else {
                LiveUtils.switchAudioMode(params.soundMode != "ear")
            }
        }

        // Volume is set on every update, whether or not muted changed. A null muted counts as
        // unmuted (100).
        if (params.muted == true) {
            player.setPlayOutVolume(0)
        } else {
            player.setPlayOutVolume(100)
        }


        // New cache limits are applied only when a limit changed and the player is not in 22 or
        // RESUME. During playback the change is skipped, and because playerParams is then
        // replaced, the skipped values are not retried on later updates.
        if (!(playerParams.minCache == params.minCache && playerParams.maxCache == params.maxCache)) {
            if (!isPlayControlStatus()) {
                val minCache = LiveUtils.checkCacheVal(params.minCache, 1.0f)
                val maxCache = LiveUtils.checkCacheVal(params.maxCache, 3.0f)
                player.setCacheParams(minCache, maxCache)
            }
        }

        // The oem is re-applied on every update with a WebRTC src, even when it is unchanged.
        if (LiveConfig.isWebRtcURL(params.src)) {
            setLiveOem(params)
        }


        if (playerParams.objectFit != params.objectFit) {
            setObjectFit(params)
        }

        if (playerParams.orientation != params.orientation) {
            setOrientation(params)
        }

        // setRotate runs again when the orientation changed, because setOrientation has just
        // overwritten the rotation. It also runs when only rotate changed.
        if (playerParams.orientation == params.orientation) {
            if (playerParams.rotate != params.rotate) {
                setRotate(params, nativeViewParams)
            }
        } else {
            setRotate(params, nativeViewParams)
        }

        // If the same src is already playing, startPlay does nothing. A new src restarts the
        // stream, and a paused player stays paused.
        if (params.hide != true && isPageResumed && params.autoplay == true && !params.src.isNullOrEmpty()) {
            startPlay(params.src)
        }

        // hide true also blocks the start above, so a hidden update only stops.
        if (params.hide == true) {
            stop()
        }

    }

    private fun setObjectFit(params: LivePlayerParams) {
        // Only "fillCrop" crops. Every other value, including null, fits the whole picture.
        if (params.objectFit == "fillCrop") {
            player.setRenderFillMode(ArLiveDef.ArLiveFillMode.ArLiveFillModeFill) //裁剪模式
        } else {
            player.setRenderFillMode(ArLiveDef.ArLiveFillMode.ArLiveFillModeFit) //填充模式
        }
    }

    private fun setOrientation(params: LivePlayerParams) {
        // Only "horizontal" gives 90 degrees. Null and any other value give 0.
        if (params.orientation != "horizontal") {// vertical
            player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation0) //画面方向竖屏
        } else {
            player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation90) //画面方向横屏
        }
    }

    private fun setRotate(
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams
    ) {
        // Same-layer views outside PiP mode keep the rotation set by setOrientation.
        if (nativeViewParams.isSameLayer && !nativeViewParams.isPipMode) {
            return
        }
        val originalRotate = params.rotate ?: 0
        // rotate is wrapped to 0..359 and rounded down to a multiple of 90, and values at or below
        // 0 become 0. For example, 450 gives 90, 100 gives 90, 359 gives 270 and -90 gives 0.
        val rotate = (if (originalRotate <= 0) 0 else originalRotate % 360) / 90 * 90
        val orientation = if (params.orientation == "horizontal") 90 else 0
        val targetRotate = orientation + rotate
        FLog.d(
            TAG,
            "setRotate originalRotate:$originalRotate orientation:$orientation rotate:$rotate targetRotate:$targetRotate"
        )
        // A horizontal orientation with rotate 270 sums to 360, which falls to the else branch
        // along with 0 and gives 0 degrees.
        when (targetRotate) {
            90 -> {
                player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation90)
            }
            180 -> {
                player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation180)
            }
            270 -> {
                player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation270)
            }
            else -> {
                player.setRenderRotation(ArLiveDef.ArLiveRotation.ArLiveRotation0)
            }
        }
    }

    private fun isPlayControlStatus() =
        controlStatus == 22 || controlStatus == RESUME

    /**
     * Pending retry runnables are removed first so that none restarts a released player.
     */
    private fun destroyPlay() {
        try {
            handler.removeCallbacksAndMessages(null)
            player.releasePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The new value is written back into playerParams.muted so that muteControl and sendVolume
     * follow the toggle. The next onUpdateLivePlayer replaces it with the incoming muted value.
     */
    private fun mute() {
        if (playerParams.muted == true) {
            player.setPlayOutVolume(100)
            playerParams.muted = false
        } else {
            player.setPlayOutVolume(0)
            playerParams.muted = true
        }
    }

    /**
     * Runs on each Playing event, so the stored muted flag is re-applied after every start or
     * retry restart.
     */
    private fun muteControl() {
        if (playerParams.muted == true) {
            player.setPlayOutVolume(0)
        } else {
            player.setPlayOutVolume(100)
        }
    }

    /**
     * Only exact lowercase names match. Null or any other string selects the default oem.
     */
    private fun setLiveOem(params: LivePlayerParams) {
        FLog.d(TAG, "setLiveOem playerParams.oem=${params.oem}")
        when (params.oem) {
            "aliyun" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemAliYun)
            }
            "tencent" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemTecent)
            }
            "anyrtc" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemAnyRtc)
            }
            "huawei" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemHuaWei)
            }
            "zlmedia" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemZLMedia)
            }
            "aws" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemAws)
            }
            "max" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemMax)
            }
            "srs" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemSrs)
            }
            "nginx" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemNginx)
            }
            "qiniu" -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemQiNiu)
            }
            else -> {
                player.setLiveOem(ArLiveDef.ArLiveOem.ArLiveOemDefault)
            }
        }
    }

    /**
     * A paused player (23) never restarts from here; resume must be used instead. Asking for the
     * source already playing in 22 or RESUME does nothing. Starting a new source cancels pending
     * retry restarts, refills the attempts for the new stream and stops the old stream, except in
     * 21 or 24 where nothing is playing.
     */
    private fun startPlay(src: String?, status: Int = 22) {
        FLog.d(TAG, "ArLivePlayer startPlay controlStatus=$controlStatus")
        if (controlStatus == 23) {
            return
        }

        // A null or empty src leaves state and the player untouched.
        if (!src.isNullOrEmpty()) {
            if (isPlayControlStatus() && src == playSrc) {
                return
            }
            retryEnd()
            if (controlStatus != 24 && controlStatus != 21) {
                player.stopPlay()
            }

            // The return code is only logged. controlStatus becomes status whatever the code is,
            // 22 by default.
            val code = player.startPlay(src)
            showView()
            playSrc = src
            controlStatus = status
            FLog.d(TAG, "ArLivePlayer startPlay code=$code ;src=$src")
        }
    }

    /**
     * Only views that are not same-layer, or are in PiP mode, start INVISIBLE (see
     * onCreateLivePlayer). The 1200 ms post goes to a new Handler, so retryEnd, pause and
     * destroyPlay do not cancel it.
     */
    private fun showView() {
        // 隐藏的画面延时显示
        if (playerView.visibility == View.INVISIBLE) {
            Handler(Looper.getMainLooper()).postDelayed({
                playerView.visibility = View.VISIBLE
            }, 1200)
        }
    }

    /**
     * The state changes only when stopPlay returns 0. Otherwise controlStatus is kept, and a later
     * stop tries again. forceStop bypasses the already-stopped (24) check. A stop also ends a running
     * retry, so no pending restart brings the stream back.
     */
    private fun stop(forceStop: Boolean = false, status: Int = 24) {
        if (controlStatus == 24 && !forceStop) {
            return
        }
        retryEnd()
        val stopCode = player.stopPlay()
        if (stopCode == 0) {
            controlStatus = status
            isFrameRendering = false
        }
        FLog.d(
            TAG,
            "ArLivePlayer isFrameRendering=$isFrameRendering  stop stopCode=$stopCode   forceStop=$forceStop; playSrc=$playSrc"
        )
    }


    /**
     * Paused (23) is recorded only if both audio and video pause return 0. A paused or initial
     * player is left alone. A pause cancels a pending retry restart, which would undo it; resume
     * schedules it again.
     */
    private fun pause() {
        if (controlStatus != 23 && controlStatus != 21) {
            val pauseAudioCode = player.pauseAudio()
            val pauseVideoCode = player.pauseVideo()
            if (pauseAudioCode == 0 && pauseVideoCode == 0) {
                controlStatus = 23
                isFrameRendering = false
                handler.removeCallbacksAndMessages(null)
            }
            FLog.d(
                TAG,
                "ArLivePlayer isFrameRendering=$isFrameRendering  pause pauseAudioCode=$pauseAudioCode ; pauseVideoCode=$pauseVideoCode  playSrc=$playSrc"
            )
        }
    }

    private fun resume() {
        // Only a paused player (23) is resumed. If either resume call fails, the state stays 23. A
        // retry that the pause cancelled goes on, back in the reconnecting state (25).
        if (controlStatus == 23 && controlStatus != 22) {
            val resumeAudioCode = player.resumeAudio()
            val resumeVideoCode = player.resumeVideo()
            if (resumeAudioCode == 0 && resumeVideoCode == 0) {
                controlStatus = if (isRetrying) 25 else RESUME
                if (isRetrying) tryLostState()
            }
            FLog.d(
                TAG,
                "ArLivePlayer resume resumeAudioCode=$resumeAudioCode ; resumeVideoCode=$resumeVideoCode playSrc=$playSrc"
            )
        }
    }

    /**
     * Throttles statistics to at most one report per 2000 ms. It starts at 0, so the first
     * statistics are always sent.
     */
    private var netSendTime = 0L
    private fun setObserver() {
        player.setObserver(object : ArLivePlayerObserver() {
            override fun onStatisticsUpdate(
                player: ArLivePlayer?,
                statistics: ArLiveDef.ArLivePlayerStatistics?
            ) {
                super.onStatisticsUpdate(player, statistics)

                if (System.currentTimeMillis() - netSendTime < 2000) return
                // The timestamp moves only when something is sent, so null statistics do not delay
                // the next report.
                if (statistics != null) {
                    sendNetStateChange(statistics)
                    netSendTime = System.currentTimeMillis()
                }
            }

            override fun onWarning(player: ArLivePlayer?, code: Int, msg: String?, extraInfo: Bundle?) {
                super.onWarning(player, code, msg, extraInfo)
                FLog.d(TAG, "ArLivePlayer onWarning  code=$code ; msg=$msg ; extraInfo=$extraInfo");
            }

            override fun onVodPlaybackProcess(
                player: ArLivePlayer?,
                allDuration: Int,
                currentPlaybackTime: Int,
                bufferDuration: Int
            ) {
                super.onVodPlaybackProcess(player, allDuration, currentPlaybackTime, bufferDuration)
            }

            override fun onAudioPlayStatusUpdate(
                player: ArLivePlayer?,
                status: ArLiveDef.ArLivePlayStatus?,
                reason: ArLiveDef.ArLiveStatusChangeReason?,
                extraInfo: Bundle?
            ) {
                super.onAudioPlayStatusUpdate(player, status, reason, extraInfo)
            }

            override fun onPlayoutVolumeUpdate(player: ArLivePlayer?, volume: Int) {
                super.onPlayoutVolumeUpdate(player, volume)
                // Forwarded on every report. sendVolume replaces the value with 0 while muted.
                sendVolume(volume)
            }

            override fun onVideoPlayStatusUpdate(
                player: ArLivePlayer?,
                status: ArLiveDef.ArLivePlayStatus?,
                reason: ArLiveDef.ArLiveStatusChangeReason?,
                extraInfo: Bundle?
            ) {
                super.onVideoPlayStatusUpdate(player, status, reason, extraInfo);
                FLog.d(TAG, "ArLivePlayer onVideoPlayStatusUpdate  status=$status ; reason=$reason ; extraInfo=$extraInfo");
                when (status) {
                    ArLiveDef.ArLivePlayStatus.ArLivePlayStatusLoading -> {
                        FLog.d(TAG, "ArLivePlayer 缓冲中....reason=$reason")
                        sendLoadingState()

                    }

                    // controlStatus is set straight to 22, which replaces RESUME or the
                    // reconnecting state 25. During a retry, retryEnd then cancels the pending
                    // restart and refills the attempts.
                    ArLiveDef.ArLivePlayStatus.ArLivePlayStatusPlaying -> {
                        FLog.d(TAG, "ArLivePlayer 播放中....reason=$reason")
                        muteControl()
                        controlStatus = 22
                        setInitPropertyNeedPlay()
                        sendConnectState()
                        sendStreamState()
                        if (isSendFirstPlayState) {
                            sendPlayState()
                        }
                        if (isRetrying) {
                            retryEnd()
                        }
                    }

                    ArLiveDef.ArLivePlayStatus.ArLivePlayStatusStop -> {
                        FLog.d(TAG, "ArLivePlayer 已停止....reason=$reason")
                        isFirstFrameRendered = false
                        isFrameRendering = false
                        // 播放失败重试
                        if (reason == ArLiveDef.ArLiveStatusChangeReason.ArLiveStatusChangeReasonInternal) {
                            // A retry starts once per outage, not while one is running and not
                            // after the error state 26. Trace: the first stop sets 25 and
                            // schedules a restart. At 3 s the count drops to 2 and the stream
                            // restarts, at 6 s it drops to 1, and at 9 s it drops to 0 with no
                            // further restart scheduled.
                            if (controlStatus != 26 && !isRetrying && retryTimesWhenError > 0) {
                                isRetrying = true
                                controlStatus = 25
                                FLog.d(TAG, "ArLivePlayer tryLostState start")
                                tryLostState()
                            }
                            // Once the count has reached 0, the next internal stop reports -2301
                            // and moves to 26. A Playing event before that cancels the chain
                            // instead.
                            if (isRetrying && retryTimesWhenError <= 0) {
                                FLog.d(
                                    TAG,
                                    "ArLivePlayer tryLostState end  controlStatus = $controlStatus ; retryTimesWhenError = $retryTimesWhenError"
                                )
                                tryEndError()
                            }
                        }
                    }

                    else -> {
                        FLog.d(TAG, "ArLivePlayer unknown....reason=$reason")
                    }
                }
            }

            override fun onFrameRendered(player: ArLivePlayer?) {
                super.onFrameRendered(player);
                // Frames arriving in states such as 25 or 23 do not mark rendering.
                if (isPlayControlStatus()) {
                    isFrameRendering = true
                }

                if (!isSendFirstPlayState) {
                    sendPlayState()
                    isSendFirstPlayState = true
                }

                if (!isFirstFrameRendered) {
                    sendRenderOneVideoState()
                    isFirstFrameRendered = true
                    FLog.d(TAG, "ArLivePlayer FirstFrameRendered")
                }
            }

            override fun onFirstVideoFrameRender(player: ArLivePlayer?, timeUsed: Int) {
                super.onFirstVideoFrameRender(player, timeUsed);
                FLog.d(TAG, "onFirstVideoFrameRender timeUsed:$timeUsed")
            }

            override fun onFirstAudioFrameRender(player: ArLivePlayer?, timeUsed: Int) {
                super.onFirstAudioFrameRender(player, timeUsed);
                FLog.d(TAG, "onFirstAudioFrameRender timeUsed:$timeUsed")
            }

            // For a WebRTC source whose stored oem is the one named below, any error ends the
            // stream as lost at once. For any other source the error is only logged.
            override fun onError(player: ArLivePlayer?, code: Int, msg: String?, extraInfo: Bundle?) {
                super.onError(player, code, msg, extraInfo);
                isFrameRendering = false
                if (LiveConfig.isWebRtcURL(playSrc) && playerParams.oem == "tencent") {
                    tryEndError()
                }
                FLog.d(TAG, "ArLivePlayer  onError  code = $code ; msg= $msg ; extraInfo=$extraInfo ");

            }
        })

    }

    /**
     * State 26 blocks new retries in the stop handler until startPlay or stop changes the state.
     */
    private fun tryEndError() {
        controlStatus = 26
        retryEnd()
        sendLostState()
    }

    private fun sendConnectState() {
        /**
         * 2001    已经连接服务器
         */
        sendStateChange(2001, "Connect server success.")
    }

    private fun sendStreamState() {
        /**
         * 2002    已经连接服务器，开始拉流
         */
        sendStateChange(2002, "Begin receiving stream.")
    }

    private fun sendPlayState() {
        /**
         * 2004    视频播放开始
         */
        sendStateChange(2004, "Begin play.")
    }

    private fun sendLoadingState() {
        /**
         * 2007    视频播放 loading
         */
        sendStateChange(2007, "Start loading.")
    }

    private fun sendAudioPlayState() {
        /**
         * 2026    音频播放开始
         */
        sendStateChange(2026, "Audio playback starts.")
    }

    private fun sendRenderOneVideoState() {
        /**
         * 2003    渲染首个视频帧
         */
        sendStateChange(2003, "Render the first video.")
    }

    private fun sendStopState() {
        /**
         * 2006    视频播放结束,停止拉流
         */
        sendStateChange(2006, "Stop play")
    }

    private fun sendReconnectingState() {
        /**
         * 2103 网络断连, 已启动自动重连
         */
        sendStateChange(2103, "Reconnecting server.")
    }

    private fun sendLostState() {
        /**
         * -2301    网络断连, 且经多次重连无效
         */
        sendStateChange(-2301, "Disconnect server.")
    }

    /**
     * Called by startPlay, stop and the Playing event, so each new or recovered stream gets a full
     * RETRY_TIMES budget.
     */
    private fun retryEnd() {
        handler.removeCallbacksAndMessages(null)
        retryTimesWhenError = RETRY_TIMES
        isRetrying = false
    }

    /**
     * Each call posts a single runnable 3000 ms ahead. The chain continues only by the runnable
     * calling this method again, so at most one restart is pending at a time.
     */
    private fun tryLostState() {
        FLog.d(TAG, "ArLivePlayer tryLostState 1");
        val runnable = Runnable {
            // Checked again when the runnable runs, so a budget that has reached 0 makes it a
            // no-op.
            if (retryTimesWhenError > 0) {
                retryTimesWhenError--
                player.stopPlay()
                player.startPlay(playSrc)
                sendReconnectingState()
                FLog.d(TAG, "ArLivePlayer tryLostState retryTimesWhenError = $retryTimesWhenError")
                if (retryTimesWhenError > 0) {
                    tryLostState()
                }
            }
        }
        handler.postDelayed(runnable, 3 * 1000)


    }


    /**
     * Every state event carries the numeric code, the message and the view's nativeViewId, taken
     * from the current showPlayerParams.
     */
    private fun sendStateChange(code: Int, message: String) {
        val status = mutableMapOf<String, Any>()
        status["code"] = code
        status["nativeViewId"] = showPlayerParams.nativeViewId
        status["message"] = message
        playerStatusCallback.onStateChange(status)
        FLog.d(TAG, "ArLivePlayer  sendStateChange  status = $status ")
    }

    private fun sendNetStateChange(statistics: ArLiveDef.ArLivePlayerStatistics) {
        val info = mutableMapOf<String, Any>()
        // The bitrates are divided by 1000 and truncated. For example, 2500700 gives 2500 and 999
        // gives 0.
        info["audioBitrate"] = (statistics.audioBitrate / 1000.0).toInt()
        info["videoBitrate"] = (statistics.videoBitrate / 1000.0).toInt()
        info["videoFPS"] = statistics.fps
        info["videoHeight"] = statistics.height
        info["videoWidth"] = statistics.width

        val status = mutableMapOf<String, Any>()
        status["info"] = info
        status["nativeViewId"] = showPlayerParams.nativeViewId
        playerStatusCallback.onNetStatus(status)
    }

    private fun sendVolume(volume: Int) {
        val status = mutableMapOf<String, Any>()
        if (playerParams.muted == true) {
            status["volume"] = 0
        } else {
            status["volume"] = volume
        }
        status["nativeViewId"] = showPlayerParams.nativeViewId
        playerStatusCallback.onAudioVolumeNotify(status)
    }

    /**
     * The same eventHandler instance is returned whatever the arguments are.
     */
    override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePlayer.EventHandler =
        eventHandler

    /**
     * The parameters and callback are stored before the observer and setInitProperty run, because
     * both read them. The render view and observer are attached before setInitProperty, so an
     * autoplay start already has a view and its events are caught.
     */
    override fun onCreateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        callback: ILivePlayer.Callback
    ): View {
        FLog.d(TAG, "onCreateLivePlayer params=${GsonL.toJson(params)}")
        this.context = context
        showPlayerParams = nativeViewParams
        playerStatusCallback = callback

        playerParams = params

        liveEngine = ArLiveEngine.create(context)
        player = liveEngine.createArLivePlayer()
        playerView = SurfaceViewRenderer(context)

        // A same-layer view outside PiP mode renders at once. Any other view starts INVISIBLE and
        // is shown 1200 ms after a start, through showView.
        if (nativeViewParams.isSameLayer && !nativeViewParams.isPipMode) {
            playerView.setSameLayerRender(true)
            setSameLayerSurfaceSizeChange(playerView, callback)
        } else {
            playerView.visibility = View.INVISIBLE
        }

        player.setRenderView(playerView)

        setViewWindowDetachListener(playerView)

        setObserver()

        setInitProperty(params, nativeViewParams)

        return playerView


    }

    override fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View) {
        FLog.d(TAG, "onDestroyLivePlayer")
        // The release runs here and again on window detach. Both paths go through the same guarded
        // destroyPlay.
        destroyPlay()
    }

    override fun onPagePause(isByNavigate: Boolean) {
        // Only records the page state for updateProperty. Playback itself is not paused.
        isPageResumed = false
    }

    override fun onPageResume(isByNavigate: Boolean) {
        isPageResumed = true
    }

    override fun onUpdateLivePlayer(
        context: Context,
        params: LivePlayerParams?,
        nativeViewParams: ShowNativeViewParams,
        view: View
    ) {
        FLog.d(TAG, "onUpdateLivePlayer params=${GsonL.toJson(params)}")
        // A null params update is ignored, and the new nativeViewParams is then not stored either.
        if (params != null) {
            updateProperty(params, nativeViewParams)
            // The new parameters are stored only after updateProperty, so its comparisons see the
            // old values.
            playerParams = params
            showPlayerParams = nativeViewParams
        }
    }
}
