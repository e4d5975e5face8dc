package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Getters marked CalledByNative are read from native code; renaming them breaks that lookup.
 */
public class QNMicrophoneAudioTrackConfig {
    /**
     * The tag is fixed at construction, while quality and mode stay changeable through setters
     * that return this for chaining.
     */
    private final String mTag;
    private QNAudioQuality mAudioQuality;
    private boolean mCommunicationModeOn;

    /**
     * 构造麦克风音频轨道配置对象。
     */
    public QNMicrophoneAudioTrackConfig() {
        // Passes an empty tag rather than null.
        this("");
    }

    /**
     * 构造麦克风音频轨道配置对象。
     *
     * @param tag 麦克风音频轨道的标签。
     */
    public QNMicrophoneAudioTrackConfig(String tag) {
        // Defaults are STANDARD quality with communication mode off.
        this.mAudioQuality = QNAudioQualityPreset.STANDARD;
        this.mCommunicationModeOn = false;
        this.mTag = tag;
    }

    /**
     * 获取麦克风音频轨道的标签。
     *
     * @return 麦克风音频轨道的标签。
     */
    @CalledByNative
    public String getTag() {
        return mTag;
    }

    /**
     * 获取当前麦克风音频轨道的音频质量。
     *
     * @return 音频质量
     */
    @CalledByNative
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /**
     * 配置麦克风音频轨道的音频质量。
     *
     * @param quality 音频质量
     *
     * @return {@link QNMicrophoneAudioTrackConfig}
     */
    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality quality) {
        mAudioQuality = quality;
        return this;
    }


    /**
     * 获取当前是否开启了声音模式。
     *
     * @return 麦克风音频轨道是否开启了声音模式。
     *
     * @see #setCommunicationModeOn
     *
     * @deprecated 该方法已废弃
     */
    @Deprecated
    @CalledByNative
    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    /**
     * 配置是否开启声音模式。
     *
     * @param on 是否使用声音模式。
     *
     * @return {@link QNMicrophoneAudioTrackConfig}
     *
     * @deprecated 该方法已废弃
     */
    @Deprecated
    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean on) {
        mCommunicationModeOn = on;
        return this;
    }
}
