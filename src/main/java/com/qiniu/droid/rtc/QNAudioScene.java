/*
 * Three constants with no fields; only their names and order carry meaning.
 */
package com.qiniu.droid.rtc;

/**
 * 音频场景；QNRTC.setAudioScene 把它们记为 "Default"、"VoiceChat"、"SoundEqualize"。
 */
public enum QNAudioScene {
    DEFAULT,
    VOICE_CHAT,
    SOUND_EQUALIZE,
}
