/*
 * Room events for one client: connection state with disconnect details, remote users coming and
 * going, their tracks published or withdrawn, subscription results split into audio and video
 * lists, messages, and relay state. Remote users are named by their string ID throughout.
 */
package com.qiniu.droid.rtc;

import java.util.List;

/**
 * RTC 客户端事件监听器
 */
public interface QNClientEventListener {

    void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info);

    void onUserJoined(String remoteUserID, String userData);

    void onUserReconnecting(String remoteUserID);

    void onUserReconnected(String remoteUserID);

    void onUserLeft(String remoteUserID);

    void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList);

    void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList);

    void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks);

    void onMessageReceived(QNCustomMessage message);

    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);
}
