// Stand-in for the live engine's definitions (the engine is not rebuilt here): the values the plug-in passes and reads.
package io.anyrtc.live

/**
 * Holds only value types: resolution entries carry the width and height that ArLivePusher reports
 * while video runs, and each ArLivePushStatus prints its own name, which the pusher passes on as
 * the status message.
 */
class ArLiveDef {

    enum class ArLiveMirrorType { ArLiveMirrorTypeEnable, ArLiveMirrorTypeDisable }

    enum class ArLiveVideoResolution(val width: Int, val height: Int) {
        ArLiveVideoResolution640x360(640, 360),
        ArLiveVideoResolution640x480(640, 480),
        ArLiveVideoResolution960x540(960, 540),
        ArLiveVideoResolution1280x720(1280, 720)
    }

    class ArLiveVideoEncoderParam(val videoResolution: ArLiveVideoResolution)

    /** Constant instances, not an enum: the plug-in's `when` over it has no else branch. */
    class ArLivePushStatus private constructor(private val name: String) {
        override fun toString() = name

        companion object {
            @JvmField val ArLivePushStatusDisconnected = ArLivePushStatus("ArLivePushStatusDisconnected")
            @JvmField val ArLivePushStatusConnecting = ArLivePushStatus("ArLivePushStatusConnecting")
            @JvmField val ArLivePushStatusConnectSuccess = ArLivePushStatus("ArLivePushStatusConnectSuccess")
            @JvmField val ArLivePushStatusReconnecting = ArLivePushStatus("ArLivePushStatusReconnecting")
            @JvmField val ArLivePushStatusStop = ArLivePushStatus("ArLivePushStatusStop")
        }
    }

    class ArLivePusherStatistics(val audioBitrate: Int, val videoBitrate: Int, val fps: Int, val height: Int, val width: Int)

    class ArLivePlayerStatistics(val audioBitrate: Int, val videoBitrate: Int, val fps: Int, val height: Int, val width: Int)

    enum class ArLiveFillMode { ArLiveFillModeFill, ArLiveFillModeFit }

    enum class ArLiveRotation { ArLiveRotation0, ArLiveRotation90, ArLiveRotation180, ArLiveRotation270 }

    enum class ArLivePlayStatus { ArLivePlayStatusStop, ArLivePlayStatusPlaying, ArLivePlayStatusLoading }

    enum class ArLiveStatusChangeReason { ArLiveStatusChangeReasonInternal }

    enum class ArLiveOem {
        ArLiveOemDefault, ArLiveOemAnyRtc, ArLiveOemAliYun, ArLiveOemTecent, ArLiveOemHuaWei, ArLiveOemZLMedia,
        ArLiveOemAws, ArLiveOemMax, ArLiveOemSrs, ArLiveOemNginx, ArLiveOemQiNiu
    }
}
