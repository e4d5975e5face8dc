/*
 * Defines the data objects for platform quality-of-service events: an enum of event kinds and
 * holder classes that are built on the Java side and then read field by field from native code
 * through getters marked @CalledByNative. Nothing in these classes changes a field after
 * construction. Constructors or field initializers capture each value, and the getters only return
 * it. Base and platform info take a snapshot of app and device data when the object is created.
 * The other holders wrap values passed in by the caller, and EventNetworkType also maps a WebRTC
 * connection type to a numeric network class.
 */
package com.qiniu.droid.rtc.qos;

import android.os.Build;

import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.utils.AppUtils;

import org.webrtc.CalledByNative;
import org.webrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {

    public enum PlatformEventType {
        BaseInfo,
        PlatInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired,
        VideoProcessingTime,
        AudioModeChanged
    }

    /**
     * 基本信息, 包括 SDK 基础信息和 APP 基础信息
     */
    public static class EventBaseInfo {
        /**
         * Every field is set when the object is constructed, using the context QNRTCCore returns
         * at that moment, so the values are a snapshot and are never refreshed.
         */
        String appVersion = AppUtils.getAppVersion(QNRTCCore.getContext());
        String bundleId = AppUtils.getBundleId(QNRTCCore.getContext());
        String deviceId = AppUtils.getDeviceId(QNRTCCore.getContext());
        String deviceModel = AppUtils.getDeviceModel();
        String osPlatform = "Android";
        String osVersion = AppUtils.getOsVersion();
        /**
         * Fixed literals, reported as they are rather than read from the installed package at run
         * time.
         */
        String sdkVersion = "5.2.3";
        String componentsVersion = "WebRTC-7dc51ce88f62;QNDroidRTC-e2792d1c1";

        @CalledByNative("EventBaseInfo")
        public String getAppVersion() {
            return appVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getBundleId() {
            return bundleId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceId() {
            return deviceId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceModel() {
            return deviceModel;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsPlatform() {
            return osPlatform;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsVersion() {
            return osVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getSdkVersion() {
            return sdkVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getComponentsVersion() {
            return componentsVersion;
        }
    }

    /**
     * 平台信息
     */
    public static class EventPlatformInfoForConfig {
        /**
         * Unlike EventBaseInfo, this reads android.os.Build directly and needs no context.
         */
        String devPlatform = "Android";
        String devOs = Build.VERSION.RELEASE;
        String devModel = Build.BRAND;
        String devName = Build.MODEL;

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevPlatform() {
            return devPlatform;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevOS() {
            return devOs;
        }

        /**
         * Returns Build.BRAND, while getDevName returns Build.MODEL.
         */
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevModel() {
            return devModel;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevName() {
            return devName;
        }
    }

    /**
     * 设备改变事件
     * 包括 摄像头 麦克风 设备
     */
    public static class EventDeviceChanged {
        /**
         * Values for deviceType. The constructor accepts any int and does not check it against
         * these.
         */
        public static final int CAMERA = 0;
        public static final int MICROPHONE = 1;

        int deviceType;
        String description;

        /**
         * Stores both arguments as given, with no validation or null check.
         */
        public EventDeviceChanged(int deviceType, String description) {
            this.deviceType = deviceType;
            this.description = description;
        }

        @CalledByNative("EventDeviceChanged")
        int getDeviceType() {
            return deviceType;
        }

        @CalledByNative("EventDeviceChanged")
        String getDescription() {
            return description;
        }
    }

    /**
     * 网络类型
     */
    public static class EventNetworkType {
        /**
         * One of -1 to 3, as produced by connectionType2QoS. networkName keeps the raw enum name
         * alongside it.
         */
        int networkType;
        String networkName;

        // 3: 以太网, 2: WiFi, 1: 4G/5G, 0: 其他蜂窝网络, -1: 无网络或未知
        static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // Null is treated like having no network: it gives -1 here and the name "NONE" in the
            // constructor.
            if (connectionType == null) {
                return -1;
            }

            // Enum constants are singletons, so equals here is an identity comparison.
            if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                return 3;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                return 2;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                return 1;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                return 0;
            }

            // Any value not matched above, such as CONNECTION_NONE or CONNECTION_UNKNOWN, ends up
            // here as -1.
            return -1;
        }

        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            this.networkType = connectionType2QoS(connectionType);
            // Example: CONNECTION_4G gives networkType 1 and networkName "CONNECTION_4G". Null
            // gives -1 and "NONE".
            this.networkName = (connectionType != null ? connectionType.name() : "NONE");
        }

        @CalledByNative("EventNetworkType")
        int getNetworkType() {
            return networkType;
        }

        @CalledByNative("EventNetworkType")
        String getNetworkName() {
            return networkName;
        }
    }

    /**
     * SDK 错误事件
     */
    public static class EventSDKError {
        int errorCode;
        String errorMsg;

        /**
         * Code and message are stored unchanged. Any mapping of codes to meanings happens outside
         * this class.
         */
        public EventSDKError(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        @CalledByNative("EventSDKError")
        int getErrorCode() {
            return errorCode;
        }

        @CalledByNative("EventSDKError")
        String getErrorMessage() {
            return errorMsg;
        }
    }

    /**
     * 用户 API 调用事件
     */
    public static class EventAPIFired {

        /**
         * An event stores only the constant's name() string, so renaming a constant changes the
         * API name that gets reported.
         */
        public enum API {
            // video capture api
            StopCapture,
            SwitchCamera,
            TurnLightOn,
            TurnLightOff,
            SetManualFocus,
            SetExposureCompensation,
            GetMaxExposureCompensation,
            GetMinExposureCompensation,
            SetZoom,
            GetSupportZooms,
            SetMirror,
            SetPreviewEnabled,
            SetBeauty,
            PushImage,
            SetWaterMark,
            SetCameraEventListener,
            Play,
            SetVideoFrameListener,
            PushVideoFrame,
            RequestPermission,
            IsScreenCaptureSupported,
            CheckActivityResult,

            // audio capture api
            CreateAudioMixer,
            SetMicrophoneEventListener,
            SetVolume,
            GetVolumeLevel,
            SetAudioFrameListener,
            PushAudioFrame,

            // audio mixer api
            AudioMixerStart,
            AudioMixerStop,
            AudioMixerResume,
            AudioMixerPause,
            AudioMixerGetDuration,
            AudioMixerGetCurrentPosition,
            AudioMixerSeekTo,
            AudioMixerSetMixingVolume,
            AudioMixerSetPlayingVolume,

            SetAudioRouteToSpeakerphone,
            SetAudioScene,
            SetSpeakerphoneMuted,
            SetLogFileEnabled,
            SetLogFileMaxCount
        }

        String name;
        String parameters;
        /**
         * Passed through untouched for native code to read. Constructors without this argument set
         * it to false.
         */
        boolean reportOnce;

        /**
         * The shorter constructors all delegate to the four-argument one, filling in null for
         * parameters and false for reportOnce where they are omitted.
         */
        public EventAPIFired(API APIName) {
            this(APIName, null, false);
        }

        public EventAPIFired(API APIName, String parameters) {
            this(APIName, parameters, false);
        }

        public EventAPIFired(API APIName, boolean reportOnce) {
            this(APIName, null, reportOnce);
        }

        public EventAPIFired(API APIName, String parameters, boolean reportOnce) {
            // APIName must be non-null, because name() is called on it. parameters may be null.
            this.name = APIName.name();
            this.parameters = parameters;
            this.reportOnce = reportOnce;
        }

        @CalledByNative("EventAPIFired")
        String getAPIName() {
            return name;
        }

        @CalledByNative("EventAPIFired")
        String getParameters() {
            return parameters;
        }

        @CalledByNative("EventAPIFired")
        boolean isReportOnce() {
            return reportOnce;
        }
    }

    /**
     * Audio 模式改变事件
     */
    public static class EventAudioModeChanged {
        /**
         * Kept as the QNAudioScene object itself, not converted, so native code receives that
         * object through getAudioScene.
         */
        QNAudioScene audioScene;
        boolean communicationModeOn;

        public EventAudioModeChanged(QNAudioScene audioScene, boolean communicationModeOn) {
            this.audioScene = audioScene;
            this.communicationModeOn = communicationModeOn;
        }

        @CalledByNative("EventAudioModeChanged")
        public QNAudioScene getAudioScene() {
            return audioScene;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isCommunicationModeOn() {
            return communicationModeOn;
        }
    }

}
