// Stand-in for the live engine's entry point (the engine is not rebuilt here): makes players and pushers and
// holds the audio route and camera facing over the platform's AudioManager.
package io.anyrtc.live

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

class ArLiveEngine private constructor(context: Context) {

    val deviceManager = ArLiveDeviceManager(context)

    fun createArLivePlayer() = ArLivePlayer()

    fun createArLivePusher() = ArLivePusher(deviceManager)

    companion object {
        private var instance: ArLiveEngine? = null

        @JvmStatic
        fun create(context: Context) = ArLiveEngine(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance() = instance ?: throw IllegalStateException("ArLiveEngine.create was not called")
    }
}

class ArLiveDeviceManager internal constructor(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var isFrontCamera = true
        internal set

    @Suppress("DEPRECATION")
    fun setSpeakerphoneOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    fun checkIsWired() = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
    }

    fun switchCamera() {
        isFrontCamera = !isFrontCamera
    }
}
