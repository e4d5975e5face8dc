/*
 * Maps each live-pusher control event from the page onto one AnyLivePusher call, wrapped in
 * pusherOperate, which answers the page through callback. start takes its URL from the pusher's
 * stored pusherParams and ignores data. Only pause and resume read data, and only to tell whether
 * the page was hidden or shown.
 */
package com.syvonix.mop.plugins.apis.live

import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

/**
 * The pusher's control events. Each runs through pusherOperate, so it answers success unless it
 * throws.
 */
class LivePusherEventHandler(private val pusher: AnyLivePusher) : ILivePusher.EventHandler {

    override fun livePusherStart(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            // The URL comes from the params the pusher already holds, so a start event cannot
            // switch streams.
            pusher.startPush(pusher.pusherParams.url)
        }
    }

    override fun livePusherStop(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            pusher.stop()
        }
    }

    // Pause and resume act only on a started push (pushing, paused or resumed).
    override fun livePusherPause(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            // A pause on a push that is not started is skipped, but the block still returns
            // normally, so the page is still told the call succeeded.
            if (pusher.isPushControlStatus()) {
                pusher.pause(pusher.isByPageHideOrShow(data))
            }
        }
    }

    override fun livePusherResume(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            // Like pause, a skipped resume is still answered as a success.
            if (pusher.isPushControlStatus()) {
                pusher.resume(pusher.isByPageHideOrShow(data))
            }
        }
    }

    override fun livePusherStartPreview(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            pusher.startCamera()
        }
    }

    override fun livePusherStopPreview(data: Map<String, Any?>, callback: INativeView.ICallback) {
        pusher.pusherOperate(callback) {
            pusher.stopCamera()
        }
    }
}
