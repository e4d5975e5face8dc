package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.RTCEngineImpl;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;

import java.util.List;

/**
 * Public entry point. The only concrete engine shown is RTCEngineImpl, built by the static
 * factories below. Everything else is abstract and is implemented there.
 */
public abstract class QNRTCEngine {

    /**
     * 创建 QNRTCEngine 实例<p/>
     * 每次调用 createEngine() 都会返回不同的实例
     *
     * @param context 上下文
     */
    public static QNRTCEngine createEngine(Context context) {
        // Neither a setting nor a listener is given, so both reach RTCEngineImpl as null. joinRoom
        // expects a listener first, so one has to be set later through setEventListener.
        return createEngine(context, null, null);
    }

    /**
     * 创建 QNRTCEngine 实例<p/>
     *
     * @param context    上下文
     * @param rtcSetting 音视频通话时所需的参数配置
     * @see QNRTCSetting
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting rtcSetting) {
        // No listener is given, so it reaches RTCEngineImpl as null. Call setEventListener before
        // joinRoom.
        return createEngine(context, rtcSetting, null);
    }

    /**
     * 创建 QNRTCEngine 实例<p/>
     *
     * @param context       上下文
     * @param eventListener 音视频通话过程中的事件监听
     * @see QNRTCEngineEventListener
     */
    public static QNRTCEngine createEngine(Context context, QNRTCEngineEventListener eventListener) {
        // No setting is given, so RTCEngineImpl receives null for it.
        return createEngine(context, null, eventListener);
    }

    /**
     * 创建 QNRTCEngine 实例<p/>
     *
     * @param context       上下文
     * @param rtcSetting    音视频通话时所需的参数配置
     * @param eventListener 音视频通话过程中的事件监听
     * @see QNRTCSetting
     * @see QNRTCEngineEventListener
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting rtcSetting, QNRTCEngineEventListener eventListener) {
        // Every overload ends here and constructs a new RTCEngineImpl. No instance is cached or
        // shared, so two calls give two independent engines, and each one needs its own destroy().
        // The context is passed exactly as given and is not reduced to the application context at
        // this level.
        return new RTCEngineImpl(context, rtcSetting, eventListener);
    }

    /**
     * 创建 TrackInfo Builder<p/>
     * 通过 QNTrackInfoBuilder 配置 QNTrackInfo
     * 
     * @see QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder createTrackInfoBuilder();

    /**
     * 销毁指定 QNTrackInfo
     *
     * @param trackInfo 待销毁的 QNTrackInfo
     * @see QNTrackInfo
     */
    public abstract void destroyTrack(QNTrackInfo trackInfo);

    /**
     * 设置是否自动订阅音视频流
     *
     * @param subscribe true | false
     */
    public abstract void setAutoSubscribe(boolean subscribe);

    /**
     * 开始摄像头采集
     */
    public abstract void startCapture();

    /**
     * 停止摄像头采集
     */
    public abstract void stopCapture();

    /**
     * 设置摄像头预览窗口<p/>
     * 摄像头采集数据通过 QNSurfaceView 实时显示
     *
     * @param localSurfaceView 本地摄像头预览窗口
     * @see QNSurfaceView
     */
    public abstract void setCapturePreviewWindow(QNSurfaceView localSurfaceView);

    /**
     * 设置摄像头采集数据回调
     * 
     * @param captureVideoCallback 摄像头采集数据回调
     */
    public abstract void setCaptureVideoCallBack(QNCaptureVideoCallback captureVideoCallback);

    /**
     * 设置 track 的渲染窗口
     *
     * @param trackInfo   track 信息，具体可见 {@link QNTrackInfo}
     * @param remoteSurfaceView 远端 view
     */
    public abstract void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView remoteSurfaceView);

    /**
     * 设置音频帧数据回调
     *
     * @param trackInfo          track 信息，具体可见 {@link QNTrackInfo}
     * @param remoteAudioCallback 远端帧数据回调
     * @see QNRemoteAudioCallback
     */
    public abstract void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback remoteAudioCallback);

    /**
     * 设置音视频通话过程中的事件监听
     * 
     * @param eventListener 音视频通话过程中的事件监听
     */
    public abstract void setEventListener(QNRTCEngineEventListener eventListener);

    /**
     * 获取当前房间状态
     */
    public abstract QNRoomState getRoomState();

    /**
     * 进入房间<p/>
     * 在调用之前，必须首先设置 {@link QNRTCEngineEventListener}<p/>
     * 房间状态的变化会通过 {@link QNRTCEngineEventListener#onRoomStateChanged(QNRoomState)} 通知
     *
     * @param roomToken 房间 Token
     * @param userData  用户透传数据
     */
    public abstract void joinRoom(String roomToken, String userData);

    /**
     * 进入房间<p/>
     * 在调用之前，必须首先设置 {@link QNRTCEngineEventListener}<p/>
     * 房间状态的变化会通过 {@link QNRTCEngineEventListener#onRoomStateChanged(QNRoomState)} 通知
     *
     * @param roomToken 房间 Token
     */
    public void joinRoom(String roomToken) {
        // Joins with null userData, so no pass-through data is supplied.
        joinRoom(roomToken, null);
    }

    /**
     * 发布默认的本地音视频流
     */
    public abstract void publish();

    /**
     * 取消发布默认的本地音视频流
     */
    public abstract void unPublish();

    /**
     * 发布默认麦克风音频流
     */
    public abstract void publishAudio();

    /**
     * 开关默认麦克风音频流
     * 
     * @param mute 是否静音，true | false
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 取消默认麦克风音频流
     *
     */
    public abstract void unPublishAudio();

    /**
     * 发布默认摄像头视频流
     */
    public abstract void publishVideo();

    /**
     * 开关默认摄像头视频流
     *
     * @param mute 是否静音，true | false
     */
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 取消发布默认的摄像头视频流
     */
    public abstract void unPublishVideo();

    /**
     * 发布自定义音视频流
     *
     * @param trackInfoList 待发布的 QNTrackInfo 列表
     * @see QNTrackInfo
     */
    public abstract void publishTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 取消发布自定义音视频流
     *
     * @param trackInfoList 待取消的 QNTrackInfo 列表
     * @see QNTrackInfo
     */
    public abstract void unPublishTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 音视频流静音
     *
     * @param trackInfoList 待静音的 QNTrackInfo 列表
     * @see QNTrackInfo
     */
    public abstract void muteTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 订阅远端已发布的 Track<p/>
     * 提供手动订阅的方式<p/>
     *
     * @param trackInfoList 待订阅的 QNTrackInfo 列表
     * @see QNTrackInfo
     */
    public abstract void subscribeTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 取消订阅远端正在发布的 Track<p/>
     *
     * @param trackInfoList 待取消订阅的 QNTrackInfo 列表
     * @see QNTrackInfo
     */
    public abstract void unSubscribeTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 用户离开房间
     */
    public abstract void leaveRoom();

    /**
     * 获取所有的用户列表
     *
     * @return 用户列表
     */
    public abstract List<QNRTCUser> getUserList();

    /**
     * 判断当前用户是否是第一个用户
     *
     * @return true：是， false： 不是
     */
    public abstract boolean isFirstUser();

    /**
     * 切换前/后置摄像头
     *
     * @param callback 切换结果回调函数
     */
    public abstract void switchCamera(final QNCameraSwitchResultCallback callback);

    /**
     * 打开闪光灯
     *
     * @return 操作结果，true：成功， false ： 失败
     */
    public abstract boolean turnLightOn();

    /**
     * 关闭闪光灯
     *
     * @return 操作结果，true：成功， false ： 失败
     */
    public abstract boolean turnLightOff();

    /**
     * 手动聚焦，指定 QNSurfaceView 的 x,y 值
     * 
     * @param x          x 坐标
     * @param y          y 坐标
     * @param viewWidth  手动聚焦所在 view 的宽度
     * @param viewHeight 手动聚焦所在 view 的高度
     */
    public abstract void manualFocus(float x, float y, int viewWidth, int viewHeight);

    /**
     * 设置曝光补偿
     *
     * @param exposure 曝光补偿值
     */
    public abstract void setExposureCompensation(int exposure);

    /**
     * 获取最大曝光补偿值
     *
     * @return 最大曝光补偿值
     */
    public abstract int getMaxExposureCompensation();

    /**
     * 获取最小曝光补偿值
     *
     * @return 最小曝光补偿值
     */
    public abstract int getMinExposureCompensation();

    /**
     * 设置摄像头缩放
     *
     * @param index 缩放值，{@link #getZooms()}
     */
    public abstract void setZoom(float index);

    /**
     * 获取缩放值数组
     *
     * @return 返回缩放值数组
     */
    public abstract List<Float> getZooms();

    /**
     * 设置是否开启前置摄像头镜像
     *
     * @param enabled 是否开启前置镜像，true | false
     */
    public abstract void setMirror(boolean enabled);

    /**
     * 设置画面渲染是否镜像
     *
     * @param enabled 是否开启镜像，true | false
     */
    public abstract void setPreviewMirror(boolean enabled);

    /**
     * 本地静音远端音频
     *
     * @param mute 静音状态，true | false
     */
    public abstract void muteRemoteAudio(boolean mute);

    /**
     * 停止/恢复摄像头预览<p/>
     * 这里的停止预览有别于开关摄像头视频
     *
     * @param isPreview 是否预览
     */
    public abstract void setPreviewEnabled(boolean isPreview);

    /**
     * 美颜配置
     *
     * @param beautySetting 美颜配置
     * @see QNBeautySetting
     */
    public abstract void setBeauty(QNBeautySetting beautySetting);

    /**
     * 设置默认的音频播放设备
     *
     * @param isSpeaker 是否默认打开扬声器， true | false
     */
    public abstract void setDefaultAudioRouteToSpeakerphone(boolean isSpeaker);

    /**
     * 打开/关闭扬声器
     *
     * @param speakerOn 是否开启扬声器， true | false
     */
    public abstract void setSpeakerphoneOn(boolean speakerOn);

    /**
     * 设置音频源数据回调
     * 
     * @param callback 音频源数据回调
     */
    public abstract void setAudioSourceCallback(QNAudioSourceCallback callback);

    /**
     * 开启统计信息
     */
    public abstract void enableStatistics();

    /**
     * 开启统计信息
     *
     * @param periodMs QNRTCEngineEventListener#onStatisticsUpdated(QNStatisticsReport) 回调的时间周期
     */
    public abstract void enableStatistics(int periodMs);

    /**
     * 关闭统计信息
     */
    public abstract void disableStatistics();

    /**
     * 将外部数据输出给远端
     *
     * @param userTag    构造视频数据所需要的关联标记，需要和 QNTrackInfo 中的 tag 值匹配
     * @param videoFrame 视频帧数据 {@link QNVideoFrame}
     */
    public abstract void pushVideoBuffer(String userTag, QNVideoFrame videoFrame);

    /**
     * 将外部音频数据输出给远端
     *
     * @param audioData 待输出音频数据
     */
    public abstract void pushAudioBuffer(byte[] audioData);

    /**
     * 发起合流，并指定合流的参数
     * 
     * @param mergeJob 合流的参数
     */
    public abstract void createMergeJob(QNMergeJob mergeJob);

    /**
     * 为布局中的指定 Track 设置合流参数
     *
     * @param trackOptionList     待合流的 Track 参数列表
     * @param mergeJobId 合流任务
     */
    public abstract void setMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String mergeJobId);

    /**
     * 移除指定 Track 的布局信息
     *
     * @param trackOptionList 待移除的 Track 参数列表
     * @param mergeJobId 合流任务
     */
    public abstract void removeMergeStreamLayouts(List<QNMergeTrackOption> trackOptionList, String mergeJobId);

    /**
     * 停止合流
     *
     * @param mergeJobId 合流任务
     */
    public abstract void stopMergeStream(String mergeJobId);

    /**
     * 踢出指定用户
     *
     * @param userId 用户 id
     */
    public abstract void kickOutUser(String userId);

    /**
     * SDK 环境销毁
     */
    public abstract void destroy();
}
