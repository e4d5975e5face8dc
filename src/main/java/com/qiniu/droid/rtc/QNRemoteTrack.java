package com.qiniu.droid.rtc;

/**
 * 远端轨道
 */
public interface QNRemoteTrack extends QNTrack {
}
