/*
 * Single callback that receives the new QNAudioDevice whenever the audio route switches.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Told by RtcAudioManager when the audio route changes to another device.
 */
public interface AudioDeviceListener {
    void onAudioDeviceChanged(QNAudioDevice device);
}
