/*
 * Audio route devices; these are the values AudioDeviceListener reports on a route change.
 */
package com.qiniu.droid.rtc.model;

/**
 * 音频路由设备
 */
public enum QNAudioDevice {
    NONE,
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH,
}
