package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Deprecated listener for QNRTCManager.setRoomEventListener. It reports per user, with
 * hasAudio/hasVideo and mute flags, rather than track lists. onRemoteStreamAdded returns the
 * QNRemoteSurfaceView that the remote stream is shown in. QNRTCEngine instead takes
 * QNRTCEngineEventListener, which reports lists of QNTrackInfo.
 */
@Deprecated
public interface QNRoomEventListener {

    /**
     * 本地摄像头采集就绪时的回调
     */
    void onCameraCaptureReady();

    /**
     * 用户加入房间成功时的回调
     */
    void onJoinedRoom();

    /**
     * 本地音视频发布成功时的回调
     */
    void onLocalPublished();

    /**
     * 成功订阅远端音视频时的回调
     *
     * @param remoteUserId 远端 ID
     */
    void onSubscribed(String remoteUserId);

    /**
     * 远端音视频发布成功时的回调
     *
     * @param remoteUserId 远端 ID
     * @param hasAudio     是否包含音频数据
     * @param hasVideo     是否包含视频数据
     */
    void onRemotePublished(String remoteUserId, boolean hasAudio, boolean hasVideo);

    /**
     * 远端音视频已经可以渲染时的回调<p/>
     *
     * @param remoteUserId 远端 ID
     * @param hasAudio     是否包含音频数据
     * @param hasVideo     是否包含视频数据
     * @param isMuteAudio  是否开启静音
     * @param isMuteVideo  是否禁用视频
     * @return 远端 view
     */
    QNRemoteSurfaceView onRemoteStreamAdded(String remoteUserId, boolean hasAudio, boolean hasVideo,
                                            boolean isMuteAudio, boolean isMuteVideo);

    /**
     * 远端音视频流已经停止渲染时的回调<p/>
     *
     * @param remoteUserId 远端 ID
     */
    void onRemoteStreamRemoved(String remoteUserId);

    /**
     * 有远端成员进入房间时的回调
     *
     * @param remoteUserId 远端 ID
     */
    void onRemoteUserJoined(String remoteUserId);

    /**
     * 有远端成员离开房间时的回调
     *
     * @param remoteUserId 远端 ID
     */
    void onRemoteUserLeaved(String remoteUserId);

    /**
     * 远端用户取消发布音视频流时的回调
     *
     * @param remoteUserId 远端用户 ID
     */
    void onRemoteUnpublished(String remoteUserId);

    /**
     * 远端用户更改音视频静音状态时的回调
     *
     * @param remoteUserId 远端用户 ID
     * @param isAudioMuted 音频静音状态
     * @param isVideoMuted 视频静音状态
     */
    void onRemoteMute(String remoteUserId, boolean isAudioMuted, boolean isVideoMuted);

    /**
     * 房间状态改变时的回调
     *
     * @param roomState 房间状态，具体可见 {@link QNRoomState}
     */
    void onStateChanged(QNRoomState roomState);

    /**
     * 错误回调
     *
     * @param errorCode 错误码，具体可见 {@link QNErrorCode}
     * @param errorMsg  错误描述
     * @see QNErrorCode
     */
    void onError(int errorCode, String errorMsg);

    /**
     * 统计信息周期性回调
     *
     * @param statisticsReport 统计数据
     */
    void onStatisticsUpdated(QNStatisticsReport statisticsReport);

    /**
     * 用户被踢出房间时的回调
     *
     * @param userId 房间 Token 中的 userId
     */
    void onUserKickedOut(String userId);

    /**
     * 音频路由变化回调
     *
     * @param audioRoute {@link QNAudioDevice}.
     */
    void onAudioRouteChanged(QNAudioDevice audioRoute);

    /**
     * 合流任务创建成功的回调
     *
     * @param mergeJobId 合流任务
     */
    void onCreateMergeJobSuccess(String mergeJobId);
}
