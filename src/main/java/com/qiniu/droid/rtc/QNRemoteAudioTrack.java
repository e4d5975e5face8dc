package com.qiniu.droid.rtc;

/**
 * 远端音频轨道
 */
public interface QNRemoteAudioTrack extends QNRemoteTrack {
}
