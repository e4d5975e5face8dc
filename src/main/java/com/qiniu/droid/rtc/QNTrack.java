/*
 * Identity and kind queries shared by local and remote tracks.
 */
package com.qiniu.droid.rtc;

/**
 * 音视频轨道
 */
public interface QNTrack {

    String getTrackID();

    String getUserID();

    String getTag();

    boolean isAudio();

    boolean isVideo();

    boolean isMuted();
}
