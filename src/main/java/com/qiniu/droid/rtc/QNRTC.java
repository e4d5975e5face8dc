/*
 * A static entry point that forwards SDK setup, client creation, track creation, audio routing and
 * log control to QNRTCCore. Each no-argument factory builds a default config and calls the
 * overload that takes a config. The audio-scene, speaker-route, speaker-mute and log-file setters
 * also record an APIFired platform event through QNRTCNative, with their arguments as a JSON
 * string. setLogConfig and uploadLog only forward their arguments.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;

public class QNRTC {
    private static final String TAG = "QNRTC";

    /**
     * The default client config uses RTC mode with the BROADCASTER role.
     */
    public static QNRTCClient createClient(QNClientEventListener listener) {
        return createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), listener);
    }


    /**\brief 初始化 SDK
     */
    public static void init(Context context, QNRTCEventListener eventListener) {
        // Passes a null setting, so QNRTCCore receives no global parameters.
        QNRTC.init(context, null, eventListener);
    }


    /**\brief 初始化 SDK，并设置全局的初始化参数（可选）
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        QNRTCCore.init(context, setting, eventListener);
    }


    /**\brief 程序结束时调用
     */
    public static void deinit() {
        QNRTCCore.deinit();
    }


    /**\brief 创建 RTC 客户端对象
     */
    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return QNRTCCore.createClient(config, listener);
    }


    /**\brief 创建麦克风音频轨道
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        // Uses a config built by the no-argument constructor of QNMicrophoneAudioTrackConfig.
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
    }


    /**\brief 创建麦克风音频轨道
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return QNRTCCore.createMicrophoneAudioTrack(config);
    }


    /**\brief 创建自定义音频轨道
     */
    public static QNCustomAudioTrack createCustomAudioTrack() {
        return createCustomAudioTrack(new QNCustomAudioTrackConfig());
    }


    /**\brief 创建自定义音频轨道
     */
    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return QNRTCCore.createCustomAudioTrack(config);
    }


    /**\brief 创建摄像头视频轨道
     */
    public static QNCameraVideoTrack createCameraVideoTrack() {
        return createCameraVideoTrack(new QNCameraVideoTrackConfig());
    }


    /**\brief 创建摄像头视频轨道
     */
    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return QNRTCCore.createCameraVideoTrack(config);
    }


    /**\brief 创建桌面共享（屏幕捕捉）视频轨道
     */
    public static QNScreenVideoTrack createScreenVideoTrack() {
        return createScreenVideoTrack(new QNScreenVideoTrackConfig());
    }


    /**\brief 创建桌面共享（屏幕捕捉）视频轨道
     */
    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return QNRTCCore.createScreenVideoTrack(config);
    }


    /**\brief 创建自定义视频轨道
     */
    public static QNCustomVideoTrack createCustomVideoTrack() {
        return createCustomVideoTrack(new QNCustomVideoTrackConfig());
    }


    /**\brief 创建自定义视频轨道
     */
    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return QNRTCCore.createCustomVideoTrack(config);
    }

    /**\brief 设置音频场景
    * @param audioScene 音频场景
    */
    public static void setAudioScene(QNAudioScene audioScene) {
        // The core call comes first, then the event records what was asked for.
        QNRTCCore.setAudioScene(audioScene);

        JSONObject jsonObject = new JSONObject();
        String audioSceneStr = "";
        // Any value other than DEFAULT or VOICE_CHAT, including null, is reported as
        // "SoundEqualize".
        if (audioScene == QNAudioScene.DEFAULT) {
            audioSceneStr = "Default";
        } else if (audioScene == QNAudioScene.VOICE_CHAT) {
            audioSceneStr = "VoiceChat";
        } else {
            audioSceneStr = "SoundEqualize";
        }
        JsonUtils.put(jsonObject, "audio_scene", audioSceneStr);
        // For VOICE_CHAT the payload is {"audio_scene":"VoiceChat"}.
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioScene, jsonObject.toString()));
    }


    /**\brief 设置声音播放路由
    * true：路由到扬声器，false：路由到听筒
     */
    public static void setAudioRouteToSpeakerphone(boolean audioRouteToSpeakerphone) {
        // Per the doc above, true routes sound to the speaker and false to the earpiece. The event
        // records the boolean under "audio_route_to_speakerphone".
        QNRTCCore.setAudioRoute(audioRouteToSpeakerphone);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "audio_route_to_speakerphone", audioRouteToSpeakerphone);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, jsonObject.toString()));
    }


    /**\brief 设置扬声器静音
     */
    public static void setSpeakerphoneMuted(boolean muted) {
        // The event records the flag under the key "mute".
        QNRTCCore.setMute(muted);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "mute", muted);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, jsonObject.toString()));
    }

    /**\brief 设置
     * {@link QNLogConfig} 配置信息
     */
    public static void setLogConfig(QNLogConfig logConfig) {
        // Unlike the other setters, this one records no platform event.
        QNRTCCore.setLogConfig(logConfig);
    }

    /**\brief 上传日志
     */
    public static void uploadLog(QNUploadLogResultCallback uploadLogResultCallback) {
        // Calls the two-argument overload with a null token.
        uploadLog(null, uploadLogResultCallback);
    }


    /**\brief 上传日志
     * @param token 上传凭证，可为 null
     * @param uploadLogResultCallback 日志上传结果回调
     */
    public static void uploadLog(String token, QNUploadLogResultCallback uploadLogResultCallback) {
        QNRTCCore.uploadLog(token, uploadLogResultCallback);
    }


    /**\brief 控制日志写入文件的开关（已废弃，使用 setLogConfig(QNLogConfig logConfig)）
     * @param enabled 是否打开
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enabled) {
        // Both setLogFileEnabled overloads record the same SetLogFileEnabled API tag. This one's
        // payload has only the "enabled" key.
        QNRTCCore.setLogFileEnabled(enabled);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "enabled", enabled);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }


    /**\brief 控制日志写入文件的开关（已废弃，使用 setLogConfig(QNLogConfig logConfig)）
     * @param enabled 是否打开
     * @param pathPrefix 文件名称前缀
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enabled, String pathPrefix) {
        // The payload adds a "path_prefix" key, which is what tells this call apart from the
        // one-argument overload in recorded events.
        QNRTCCore.setLogFileEnabledWithPath(enabled, pathPrefix);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "enabled", enabled);
        JsonUtils.put(jsonObject, "path_prefix", pathPrefix);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }


    /**\brief 设置存储日志的个数（已废弃，使用 setLogConfig(QNLogConfig logConfig)）
     * @param maxCount 存储日志的最大文件个数
     */
    @Deprecated
    public static void setLogFileMaxCount(int maxCount) {
        // The requested count is recorded under "max_count" after being passed to QNRTCCore.
        QNRTCCore.setLogFileMaxCount(maxCount);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "max_count", maxCount);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileMaxCount, jsonObject.toString()));
    }
}
