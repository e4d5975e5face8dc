// Stand-in for the live engine's pusher observer (the engine is not rebuilt here): every report does nothing
// unless overridden.
package io.anyrtc.live

import android.os.Bundle

open class ArLivePusherObserver {
    open fun onError(code: Int, msg: String?, extraInfo: Bundle?) {}

    open fun onCaptureFirstAudioFrame() {}

    open fun onCaptureFirstVideoFrame() {}

    open fun onPushStatusUpdate(status: ArLiveDef.ArLivePushStatus?, msg: String?, extraInfo: Bundle?) {}

    open fun onStatisticsUpdate(statistics: ArLiveDef.ArLivePusherStatistics?) {}
}
