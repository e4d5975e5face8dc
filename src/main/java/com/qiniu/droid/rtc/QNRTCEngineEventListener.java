package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * 音视频通话过程中的事件回调接口
 */
public interface QNRTCEngineEventListener {

    /**
     * 房间状态发生改变时的回调
     *
     * @param roomState 房间状态，具体可见 {@link QNRoomState}
     */
    void onRoomStateChanged(QNRoomState roomState);

    /**
     * 远端有用户加入房间时的回调
     *
     * @param remoteUserId 新加入房间的成员 User ID
     * @param userData 用户透传数据
     */
    void onRemoteUserJoined(String remoteUserId, String userData);

    /**
     * 远端有用户离开房间时的回调
     *
     * @param remoteUserId 离开房间的成员 User ID
     */
    void onRemoteUserLeft(String remoteUserId);

    /**
     * 本地 Track 发布成功的回调
     *
     * @param trackInfoList 发布的音视频流列表，具体可见 {@link QNTrackInfo}
     */
    void onLocalPublished(List<QNTrackInfo> trackInfoList);

    /**
     * 远端用户发布音视频流时的回调<p/>
     *
     * @param remoteUserId 远端用户 User ID
     * @param trackInfoList   音视频流列表，具体可见 {@link QNTrackInfo}
     */
    void onRemotePublished(String remoteUserId, List<QNTrackInfo> trackInfoList);

    /**
     * 远端用户取消音视频流发布时的回调<p/>
     *
     * @param remoteUserId 远端用户 User ID
     * @param trackInfoList   音视频流列表，具体可见 {@link QNTrackInfo}
     */
    void onRemoteUnpublished(String remoteUserId, List<QNTrackInfo> trackInfoList);

    /**
     * 远端用户音视频流 Mute 状态发生改变<p/>
     *
     * @param remoteUserId 远端用户 User ID
     * @param trackInfoList   音视频流列表，具体可见 {@link QNTrackInfo}
     */
    void onRemoteUserMuted(String remoteUserId, List<QNTrackInfo> trackInfoList);

    /**
     * 订阅音视频流的结果
     * 
     * @param remoteUserId 远端用户 User ID
     * @param infoList 订阅成功的音视频流列表，具体可见 {@link QNTrackInfo}
     */
    void onSubscribed(String remoteUserId, List<QNTrackInfo> infoList);

    /**
     * 用户被踢出房间时的回调
     * 
     * @param userId 房间 Token 中的 userId
     */
    void onKickedOut(String userId);

    /**
     * 统计信息周期性回调
     * 
     * @param statisticsReport 统计数据
     */
    void onStatisticsUpdated(QNStatisticsReport statisticsReport);

    /**
     * 音频路由变化回调
     * 
     * @param audioDevice 新的音频路由对象 {@link QNAudioDevice}.
     */
    void onAudioRouteChanged(QNAudioDevice audioDevice);

    /**
     * 合流任务创建成功的回调
     * 
     * @param mergeJobId 合流任务
     */
    void onCreateMergeJobSuccess(String mergeJobId);

    /**
     * 错误回调
     *
     * @param errorCode 错误码，具体可见 {@link QNErrorCode}
     * @param errorMsg  错误描述
     * @see QNErrorCode
     */
    void onError(int errorCode, String errorMsg);
}
