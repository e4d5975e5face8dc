package com.qiniu.droid.rtc;

/**
 * 通过麦克风采集音频的音频 Track。
 */
public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {

    /**
     * 开启本地音频在耳机中的监听
     *
     * @param enabled 是否开启
     */
    void setEarMonitorEnabled(boolean enabled);


    /**
     * 判断本地音频是否正在耳机中被监听
     *
     * @return 是否正在耳机中被监听
     */
    boolean isEarMonitorEnabled();


    /**
     * 设置该麦克风音频轨道状态监听器。
     *
     * @param microphoneEventListener 麦克风事件监听器
     */
    void setMicrophoneEventListener(QNMicrophoneEventListener microphoneEventListener);

    /**
     * 设置麦克风音频轨道播放音量。
     *
     * @param curVolume 音量
     */
    void setPlayingVolume(float curVolume);

    /**
     * 获取麦克风音频轨道播放音量。
     *
     * @return 音量
     */
    float getPlayingVolume();

    /**
     * 创建音频混音器。
     *
     * @param filePath 本地音频文件路径。
     *
     * @param listener 音频混音器事件监听器
     *
     * @return 音频混音器实例
     *
     * @deprecated 该方法已废弃，建议使用{@link #createAudioMusicMixer(String, QNAudioMusicMixerListener)}
     */
    @Deprecated
    QNAudioMixer createAudioMixer(String filePath, QNAudioMixerListener listener);

    /**
     * 创建音乐音频混音器。
     *
     * @param filePath 本地音频文件路径。
     *
     * @param listener 音乐音频混音器事件监听器
     *
     * @return 音乐音频混音器实例
     */
    QNAudioMusicMixer createAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener);

    /**
     * 创建音频特效混音器。
     *
     * @param listener 音频特效混音器事件监听器
     *
     * @return 音频特效混音器实例
     */
    QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener);

    /**
     * 创建音频数据混音器。
     *
     * @param listener 音频数据混音器事件监听器
     *
     * @return 音频数据混音器实例
     */
    QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener);

}
