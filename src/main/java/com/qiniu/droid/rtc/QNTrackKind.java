/*
 * Two kinds, matching QNTrack's isAudio and isVideo queries.
 */
package com.qiniu.droid.rtc;

/**
 * 轨道类型
 */
public enum QNTrackKind {
    AUDIO,
    VIDEO,
}
