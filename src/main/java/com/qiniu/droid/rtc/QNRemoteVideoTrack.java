/*
 * Remote video can be rendered to a view, asked for a QNTrackProfile, and observed frame by frame.
 */
package com.qiniu.droid.rtc;

/**
 * 远端视频轨道
 */
public interface QNRemoteVideoTrack extends QNRemoteTrack {

    void play(QNRenderView renderView);

    void setProfile(QNTrackProfile profile);

    boolean isMultiProfileEnabled();

    void setVideoFrameListener(QNVideoFrameListener listener);
}
