/*
 * Holds the engine-wide options that are passed to native code when the engine is initialized.
 * Each setter stores its value and returns the same object, so calls can be chained, and the
 * getters marked @CalledByNative are read back from native code through JNI. The defaults are
 * hardware codecs off, UDP-only transport, AEC3 on, speakerphone routing on and log level INFO.
 * setCustomSharedLibraryDir is the only setter that checks its input, and it keeps the earlier
 * value when the check fails.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.Logger;

import java.io.File;

import org.webrtc.CalledByNative;

@SuppressWarnings("unused")
public class QNRTCSetting {

    private static final String TAG = "QNRTCSetting";

    /**
     * Read by native code through getTransportPolicy; the field defaults to FORCE_UDP.
     */
    public enum TransportPolicy {
        FORCE_UDP,
        FORCE_TCP,
        PREFER_UDP,
    }

    // 是否开启硬编码模式
    // Whether to use hardcode mode
    private boolean mHWCodecEnabled = false;
    // 是否维持分辨率
    private boolean mMaintainResolution = false;
    // 指定 Field Trials
    private String mFieldTrials;
    // 网络传输方式设置
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    // 屏幕录制编码优化
    private boolean mEncoderQualityMode = false;
    // 音频场景
    private QNAudioScene mAudioScene = QNAudioScene.DEFAULT;
    // 是否启用 AEC3，默认开启
    private boolean mIsAEC3Enabled = true;
    // 外放时是否设备默认音频路由至扬声器，默认为 true
    private boolean mDefaultAudioRouteToSpeakerphone = true;
    // log 等级
    private QNLogLevel mLogLevel = QNLogLevel.INFO;
    // 自定义so库路径
    private String mCustomSharedLibraryDir = null;

    /**
     * QNRTCNative.init reads this flag. When it is true, init passes
     * AppUtils.getHardwareCodecType() to native code; when it is false, init passes the fixed
     * value 2.
     */
    public QNRTCSetting setHWCodecEnabled(boolean enable) {
        mHWCodecEnabled = enable;
        return this;
    }

    @Deprecated
    @CalledByNative
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    @Deprecated
    public QNRTCSetting setMaintainResolution(boolean enable) {
        mMaintainResolution = enable;
        return this;
    }

    @CalledByNative
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * Stays null until setFieldTrials is called, and that setter stores whatever it is given,
     * including null.
     */
    public String getFieldTrials() {
        return mFieldTrials;
    }

    public QNRTCSetting setFieldTrials(String fieldTrials) {
        mFieldTrials = fieldTrials;
        return this;
    }

    @CalledByNative
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * No null check is made, so a null policy is stored and later returned to native code as null.
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        mTransportPolicy = transportPolicy;
        return this;
    }

    @CalledByNative
    public QNAudioScene getAudioScene() {
        return mAudioScene;
    }

    /**
     * 设置音频场景
     *
     * @param scene 音频场景 QNAudioScene
     * @return QNRTCSetting
     */
    public QNRTCSetting setAudioScene(QNAudioScene scene) {
        mAudioScene = scene;
        return this;
    }

    @CalledByNative
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 设置录屏编码优化，默认为 false。
     *
     * @param isEncoderQualityMode 是否开启。
     * @return QNRTCSetting
     */
    public QNRTCSetting setEncoderQualityMode(boolean isEncoderQualityMode) {
        mEncoderQualityMode = isEncoderQualityMode;
        return this;
    }

    /**
     * 获取当前是否启用 AEC3
     *
     * @return 是否启用 AEC3
     */
    @CalledByNative
    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 设置是否启用 AEC3
     *
     * @param enable 是否启用
     */
    public QNRTCSetting setAEC3Enabled(boolean enable) {
        mIsAEC3Enabled = enable;
        return this;
    }

    /**
     * 获取是否外放时音频路由至扬声器
     *
     * @return 是否音频路由至扬声器
     */
    @CalledByNative
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置外放时是否音频路由至扬声器，默认为 true
     *
     * @param enable 是否音频路由至扬声器
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean enable) {
        mDefaultAudioRouteToSpeakerphone = enable;
        return this;
    }

    /**
     * 获取自定义so库路径
     */
    public String getCustomSharedLibraryDir() {
        return mCustomSharedLibraryDir;
    }

    /**
     * 自定义so库路径，必须为已存在的文件夹
     *
     * @param path 自定义so库路径
     * @return QNRTCSetting
     */
    public QNRTCSetting setCustomSharedLibraryDir(String path) {
        // new File(String) throws NullPointerException for a null path, so a null argument fails
        // here rather than clearing the setting.
        File soDir = new File(path);
        // isDirectory is false both for a path that does not exist and for a regular file. In
        // either case a warning is logged, the earlier value is kept (null by default), and this
        // is still returned. For example, passing a file's path leaves getCustomSharedLibraryDir
        // unchanged, and the caller cannot tell from the return value.
        if (soDir.isDirectory()) {
            mCustomSharedLibraryDir = path;
        } else {
            Logger.warn(TAG, "Invalid custom shared library directory.");
        }
        return this;
    }

    @Deprecated
    @CalledByNative
    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    @Deprecated
    public QNRTCSetting setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    @SuppressWarnings("all")
    @Override
    public String toString() {
        // Prints only the codec, resolution, field-trial, transport, encoder-quality, AEC3 and
        // speaker-route fields. The audio scene, log level and library directory are left out.
        return "QNRTCSetting{" +
                "HWCodecEnabled=" + mHWCodecEnabled +
                ", MaintainResolution=" + mMaintainResolution +
                ", FieldTrials='" + mFieldTrials + '\'' +
                ", TransportPolicy=" + mTransportPolicy +
                ", EncoderQualityMode=" + mEncoderQualityMode +
                ", Aec3Enabled=" + mIsAEC3Enabled +
                ", DefaultAudioRouteToSpeakerphone=" + mDefaultAudioRouteToSpeakerphone +
                '}';
    }
}
