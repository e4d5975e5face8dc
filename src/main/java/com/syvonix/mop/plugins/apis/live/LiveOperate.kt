/*
 * Four top-level helpers, each building the single errMsg map the page expects. The message is the
 * API name, operateLivePlayer or operateLivePusher, followed by ":ok" through onSuccess or ":fail"
 * through onFail. A new map is built on every call.
 */
package com.syvonix.mop.plugins.apis.live

import com.syvonix.lib.applet.interfaces.INativeView

/**
 * Answers a control event of a live-player or live-pusher view to the page.
 */
fun playerOperateSuccess(callback: INativeView.ICallback) {
    callback.onSuccess(mutableMapOf<String, Any>("errMsg" to "operateLivePlayer:ok"))
}

fun playerOperateFail(callback: INativeView.ICallback) {
    callback.onFail(mutableMapOf<String, Any>("errMsg" to "operateLivePlayer:fail"))
}

fun pusherOperateSuccess(callback: INativeView.ICallback) {
    callback.onSuccess(mutableMapOf<String, Any>("errMsg" to "operateLivePusher:ok"))
}

fun pusherOperateFail(callback: INativeView.ICallback) {
    callback.onFail(mutableMapOf<String, Any>("errMsg" to "operateLivePusher:fail"))
}
