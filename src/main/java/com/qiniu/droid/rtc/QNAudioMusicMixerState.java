package com.qiniu.droid.rtc;

/**
 * 音乐混音器状态，由 native 层通过 {@link QNAudioMusicMixerListener#onStateChanged} 回调。
 */
public enum QNAudioMusicMixerState {
}
