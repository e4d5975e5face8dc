// Stand-in for the live engine's player observer (the engine is not rebuilt here): every report does nothing
// unless overridden.
package io.anyrtc.live

import android.os.Bundle

/**
 * The ArLivePlayer shown here calls only the play status, statistics, first video frame, frame
 * rendered and playout volume reports; onError, onWarning, onVodPlaybackProcess and
 * onFirstAudioFrameRender never arrive from it.
 */
open class ArLivePlayerObserver {
    open fun onError(player: ArLivePlayer?, code: Int, msg: String?, extraInfo: Bundle?) {}

    open fun onWarning(player: ArLivePlayer?, code: Int, msg: String?, extraInfo: Bundle?) {}

    open fun onVodPlaybackProcess(player: ArLivePlayer?, allDuration: Int, currentPlaybackTime: Int, bufferDuration: Int) {}

    open fun onVideoPlayStatusUpdate(
        player: ArLivePlayer?,
        status: ArLiveDef.ArLivePlayStatus?,
        reason: ArLiveDef.ArLiveStatusChangeReason?,
        extraInfo: Bundle?
    ) {}

    open fun onAudioPlayStatusUpdate(
        player: ArLivePlayer?,
        status: ArLiveDef.ArLivePlayStatus?,
        reason: ArLiveDef.ArLiveStatusChangeReason?,
        extraInfo: Bundle?
    ) {}

    open fun onPlayoutVolumeUpdate(player: ArLivePlayer?, volume: Int) {}

    open fun onStatisticsUpdate(player: ArLivePlayer?, statistics: ArLiveDef.ArLivePlayerStatistics?) {}

    open fun onFirstVideoFrameRender(player: ArLivePlayer?, timeUsed: Int) {}

    open fun onFirstAudioFrameRender(player: ArLivePlayer?, timeUsed: Int) {}

    open fun onFrameRendered(player: ArLivePlayer?) {}
}
