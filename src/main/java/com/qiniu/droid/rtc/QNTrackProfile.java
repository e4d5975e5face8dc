package com.qiniu.droid.rtc;

/**
 * 远端视频轨道的多流档位，交给 native 层。
 */
public enum QNTrackProfile {
}
