package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.RTCManagerCore;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeOption;
import com.qiniu.droid.rtc.model.QNStretchMode;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

/**
 * Deprecated facade. Every call forwards to the single RTCManagerCore created in the constructor.
 * Apart from the QNRTCEnv check and the audio-only merge defaults below, the methods add no logic
 * of their own.
 */
@Deprecated
public class QNRTCManager {

    private static final String TAG = "QNRTCManager";
    /**
     * Created once per manager and never replaced, so it lives as long as this QNRTCManager.
     */
    private RTCManagerCore mRTCManagerCore;

    public QNRTCManager() {
        mRTCManagerCore = new RTCManagerCore();
    }

    /**
     * 初始化，使用默认参数配置
     *
     * @param context 上下文
     */
    public void initialize(Context context) {
        // The cast is required. A bare null would match both the QNLocalSurfaceView and the
        // QNRTCSetting two-argument overloads, and the call would not compile.
        initialize(context, (QNLocalSurfaceView) null);
    }

    /**
     * 初始化，使用默认参数配置；需要先调用 QNRTCEnv.init()
     *
     * @param context     上下文
     * @param localWindow 摄像头采集数据渲染的本地预览窗口
     */
    public void initialize(Context context, QNLocalSurfaceView localWindow) {

        // Only the overloads without a QNRTCSetting run this check. When QNRTCEnv is not
        // initialized, the call only logs and returns, and the core is never initialized. No
        // exception reaches the caller.
        if (!QNRTCEnv.isInitialized()) {
            Logging.e(TAG, "Error: please invoke QNRTCEnv.init() first!");
            return;
        }

        // Default configuration. The caller cannot change it through this overload.
        QNRTCSetting rtcSetting = new QNRTCSetting();
        // The application context is used so the core does not hold on to an Activity.
        initialize(context.getApplicationContext(), rtcSetting, localWindow);
    }

    /**
     * 初始化
     *
     * @param context    上下文
     * @param rtcSetting 音视频通话时所需的参数配置
     */
    public void initialize(Context context, QNRTCSetting rtcSetting) {
        // No preview window yet. It can be supplied later with setLocalWindow.
        initialize(context, rtcSetting, null);
    }

    /**
     * 初始化
     *
     * @param context    上下文
     * @param rtcSetting 音视频通话时所需的参数配置
     * @param localWindow    摄像头采集数据渲染的本地预览窗口
     */
    public void initialize(Context context, QNRTCSetting rtcSetting, QNLocalSurfaceView localWindow) {
        // This path skips the QNRTCEnv check made in the two-argument overload above.
        mRTCManagerCore.initialize(context.getApplicationContext(), rtcSetting, localWindow);
    }

    /**
     * 设置摄像头采集数据渲染使用的本地 view
     *
     * @param localWindow 摄像头采集数据渲染的本地预览窗口
     */
    public void setLocalWindow(QNLocalSurfaceView localWindow) {
        mRTCManagerCore.setLocalWindow(localWindow);
    }

    /**
     * 添加远端数据渲染使用的 view
     *
     * @param remoteWindow 远端数据渲染的窗口
     */
    public void addRemoteWindow(QNRemoteSurfaceView remoteWindow) {
        mRTCManagerCore.addRemoteWindow(remoteWindow);
    }

    /**
     * 添加远端 Audio 回调接口
     *
     * @param userId                  用户 ID
     * @param remoteAudioCallback 远端 Audio 回调接口
     * @see QNRemoteAudioCallback
     */
    public void addRemoteAudioCallback(String userId, QNRemoteAudioCallback remoteAudioCallback) {
        mRTCManagerCore.addRemoteAudioCallback(userId, remoteAudioCallback);
    }

    /**
     * 设置音视频通话过程中的事件监听
     * 
     * @param eventListener 音视频通话过程中的事件监听
     */
    public void setRoomEventListener(QNRoomEventListener eventListener) {
        mRTCManagerCore.setRoomEventListener(eventListener);
    }

    /**
     * 获取当前房间状态
     */
    public QNRoomState getRoomState() {
        return mRTCManagerCore.getRoomState();
    }

    /**
     * 进入房间<p/>
     * 在调用之前，必须首先设置 RoomEventListener
     *
     * @param token 房间 Token
     */
    public void joinRoom(String token) {
        mRTCManagerCore.joinRoom(token);
    }

    /**
     * @return 房间内用户列表
     */
    public ArrayList<String> getUserList() {
        return mRTCManagerCore.getUserList();
    }

    /**
     * 判断当前用户是否是第一个用户
     *
     * @return true：是， false： 不是
     */
    public boolean isFirstUser() {
        return mRTCManagerCore.isFirstUser();
    }

    /**
     * @return 正在推流的用户列表
     */
    public ArrayList<String> getPublishingUserList() {
        return mRTCManagerCore.getPublishingUserList();
    }

    /**
     * 创建转推任务
     *
     * @param mergeJob 转推参数
     * @see QNMergeJob
     */
    public void createMergeJob(QNMergeJob mergeJob) {
        // 纯音频合流时自动配置转推参数
        if(mergeJob.isAudioOnly()) {
            // Audio-only jobs get a fixed output whatever the caller set: 480x848 at 25 fps,
            // 1,000,000 bps (1000 kbps), ASPECT_FILL. The values are written into the caller's
            // mergeJob object itself.
            mergeJob.setWidth(480);
            mergeJob.setHeight(848);
            mergeJob.setFps(25);
            mergeJob.setBitrate(1000000);
            mergeJob.setStretchMode(QNStretchMode.ASPECT_FILL);
        }
        mRTCManagerCore.createMergeJob(mergeJob);
    }

    /**
     * 更新合流布局
     *
     * @param mergeOption 待合流的 Track 布局参数
     * @see QNMergeOption
     */
    public void setMergeStreamLayout(QNMergeOption mergeOption) {
        mRTCManagerCore.setMergeStreamLayout(mergeOption);
    }

    /**
     * 停止转推任务
     *
     * @param mergeJobId 转推任务的 ID
     */
    public void stopMergeStream(String mergeJobId) {
        mRTCManagerCore.stopMergeStream(mergeJobId);
    }

    /**
     * 合流过程中更改布局模式
     *
     * @param userId 用户 ID
     * @param x      左上角横坐标
     * @param y      左上角纵坐标
     * @param z      层级
     * @param w      宽度
     * @param h      高度
     */
    public void setMergeStreamLayout(String userId, int x, int y, int z, int w, int h) {
        // z is the layer order. x and y give the top-left corner in the merged picture.
        mRTCManagerCore.setMergeStreamLayout(userId, x, y, z, w, h);
    }

    /**
     * 合流过程中更改布局模式
     *
     * @param userId 用户 ID
     * @param x      左上角横坐标
     * @param y      左上角纵坐标
     * @param z      层级
     * @param w      宽度
     * @param h      高度
     * @param isHidden  是否隐藏
     * @param isMuted   是否静音
     */
    public void setMergeStreamLayout(String userId, int x, int y, int z, int w, int h, boolean isHidden, boolean isMuted) {
        mRTCManagerCore.setMergeStreamLayout(userId, x, y, z, w, h, isHidden, isMuted);
    }

    /**
     * 停止转推合流
     */
    public void stopMergeStream() {
        // Forwards a null job id, so no specific merge job is named.
        stopMergeStream(null);
    }

    /**
     * 发布本地音视频
     */
    public void publish() {
        mRTCManagerCore.publish();
    }

    /**
     * 取消发布本地音视频
     */
    public void unpublish() {
        mRTCManagerCore.unpublish();
    }

    /**
     * 订阅远端用户已发布的音视频流
     *
     * @param remoteUserId 远端用户 User ID
     */
    public void subscribe(String remoteUserId) {
        mRTCManagerCore.subscribe(remoteUserId);
    }

    /**
     * 取消订阅远端用户正在发布的音视频流
     *
     * @param remoteUserId 远端用户 User ID
     */
    public void unsubscribe(String remoteUserId) {
        mRTCManagerCore.unsubscribe(remoteUserId);
    }

    /**
     * 用户离开房间
     */
    public void leaveRoom() {
        mRTCManagerCore.leaveRoom();
    }

    /**
     * 切换前/后置摄像头，在 callback 中回调执行结果<p/>
     *
     * @param callback 切换结果回调函数
     */
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        mRTCManagerCore.switchCamera(callback);
    }

    /**
     * 打开闪光灯
     *
     * @return 操作结果，true：成功， false ： 失败
     */
    public boolean turnLightOn() {
        return mRTCManagerCore.turnLightOn();
    }

    /**
     * 关闭闪光灯
     *
     * @return 操作结果，true：成功， false ： 失败
     */
    public boolean turnLightOff() {
        return mRTCManagerCore.turnLightOff();

    }

    /**
     * 设置是否开启前置摄像头镜像
     *
     * @param isMirrorEnabled true:开启前置镜像 ， false:关闭前置镜像
     */
    public void setMirror(boolean isMirrorEnabled) {
        mRTCManagerCore.setMirror(isMirrorEnabled);
    }

    /**
     * 手动聚焦，指定 view 中的 x,y 值
     *
     * @param x          x 坐标
     * @param y          y 坐标
     * @param viewWidth  手动聚焦所在 view 的宽度
     * @param viewHeight 手动聚焦所在 view 的高度
     */
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        mRTCManagerCore.manualFocus(x, y, viewWidth, viewHeight);
    }

    /**
     * 设置曝光补偿
     *
     * @param exposure 曝光补偿值
     */
    public void setExposureCompensation(int exposure) {
        mRTCManagerCore.setExposureCompensation(exposure);
    }

    /**
     * 获取最大曝光补偿值
     *
     * @return 最大曝光补偿值
     */
    public int getMaxExposureCompensation() {
        return mRTCManagerCore.getMaxExposureCompensation();
    }

    /**
     * 获取最小曝光补偿值
     *
     * @return 最小曝光补偿值
     */
    public int getMinExposureCompensation() {
        return mRTCManagerCore.getMinExposureCompensation();
    }

    /**
     * 设置摄像头缩放
     *
     * @param zoom 缩放值，{@link #getZooms()}
     */
    public void setZoom(float zoom) {
        mRTCManagerCore.setZoom(zoom);
    }

    /**
     * 获取缩放值数组
     *
     * @return 返回缩放值数组
     */
    public List<Float> getZooms() {
        return mRTCManagerCore.getZooms();
    }

    /**
     * 设置是否镜像
     *
     * @param mirror 设置是否镜像
     */
    public void setPreviewMirror(boolean mirror) {
        mRTCManagerCore.setPreviewMirror(mirror);
    }

    /**
     * 本地静音远端音频
     *
     * @param isMuted true 表示静音，false 表示取消静音
     */
    public void muteRemoteAudio(boolean isMuted) {
        mRTCManagerCore.muteRemoteAudio(isMuted);
    }

    /**
     * 静音本地音频<p/>
     *
     * @param isMuted true 表示静音，false 表示取消静音
     */
    public void muteLocalAudio(boolean isMuted) {
        mRTCManagerCore.muteLocalAudio(isMuted);
    }

    /**
     * 关闭/开启本地视频<p/>
     *
     * @param isMuted true 表示关闭，false 表示开启
     */
    public void muteLocalVideo(boolean isMuted) {
        mRTCManagerCore.muteLocalVideo(isMuted);
    }

    /**
     * 停止/恢复摄像头预览<p/>
     * 这里的停止预览有别于开关摄像头视频
     *
     * @param isPreview 是否预览
     */
    public void setPreviewEnabled(boolean isPreview) {
        mRTCManagerCore.setPreviewEnabled(isPreview);
    }

    /**
     * 美颜配置
     *
     * @param beautySetting 美颜配置
     * @see QNBeautySetting
     */
    public void setBeauty(QNBeautySetting beautySetting) {
        mRTCManagerCore.setBeauty(beautySetting);
    }

    /**
     * 设置默认的音频播放设备
     *
     * @param defaultToSpeakerphone 是否默认使用扬声器
     */
    public void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeakerphone) {
        mRTCManagerCore.setDefaultAudioRouteToSpeakerphone(defaultToSpeakerphone);

    }

    /**
     * 打开/关闭扬声器
     *
     * @param isOn true: 打开扬声器，false: 关闭扬声器
     */
    public void setSpeakerphoneOn(boolean isOn) {
        mRTCManagerCore.setSpeakerphoneOn(isOn);

    }

    /**
     * 设置音频源数据回调
     * 
     * @param audioSourceCallback 音频源数据回调
     */
    public void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        mRTCManagerCore.setAudioSourceCallback(audioSourceCallback);
    }

    /**
     * @param userId         用户 ID
     * @param statsEnable    是否支持状态获取
     * @param statsIntervalMs 获取状态的回调间隔
     */
    public void setStatisticsInfoEnabled(String userId, boolean statsEnable, int statsIntervalMs) {
        // statsIntervalMs is the callback period in milliseconds. With statsEnable false, the
        // interval is still forwarded.
        mRTCManagerCore.setStatisticsInfoEnabled(userId, statsEnable, statsIntervalMs);
    }

    /**
     * 释放所有资源
     */
    public void destroy() {
        mRTCManagerCore.destroy();
    }

    /**
     * 踢出指定用户
     *
     * @param userId 用户 id
     */
    public void kickOutUser(String userId) {
        mRTCManagerCore.kickOutUser(userId);
    }

    /**
     * 切换窗口
     *
     * @param remoteSurfaceView 远端 view
     */
    public void switchWindow(QNRemoteSurfaceView remoteSurfaceView) {
        mRTCManagerCore.switchWindow(remoteSurfaceView);
    }

    /**
     * 将外部视频数据输出给远端
     * 
     * @param frame        视频帧数据
     * @param frameWidth   视频帧宽度
     * @param frameHeight  视频帧高度
     * @param frameRotation 视频帧旋转角度
     * @param timeStampNs  视频帧时间戳 NS 为单位
     */
    public void inputVideoFrame(byte[] frame, int frameWidth, int frameHeight, int frameRotation, long timeStampNs) {
        // timeStampNs is in nanoseconds, not milliseconds.
        mRTCManagerCore.inputVideoFrame(frame, frameWidth, frameHeight, frameRotation, timeStampNs);
    }

    /**
     * 将外部音频数据输出给远端
     * 
     * @param audio 音频帧数据
     */
    public void inputAudioFrame(byte[] audio) {
        mRTCManagerCore.inputAudioFrame(audio);
    }
}
