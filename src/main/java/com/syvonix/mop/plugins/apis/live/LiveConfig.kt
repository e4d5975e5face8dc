package com.syvonix.mop.plugins.apis.live

object LiveConfig {
    private const val WEBRTC_SCHEME = "webrtc://"

    // Only a webrtc:// source counts; a null or empty src does not.
    fun isWebRtcURL(url: String?): Boolean {
        return url != null && url.startsWith(WEBRTC_SCHEME, ignoreCase = true)
    }
}
