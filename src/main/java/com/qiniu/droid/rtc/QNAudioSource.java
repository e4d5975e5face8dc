/*
 * Exposes only the integer ID that the source mixer's per-source calls take.
 */
package com.qiniu.droid.rtc;

/**
 * 音频源混音器中的一路音频源
 */
public interface QNAudioSource {

    int getID();
}
