/*
 * Implemented by QNInnerClassUtil.innerCreateAudioMixer. Its object skips every call, and
 * getDuration and getCurrentPosition return 0, while no SDK mixing manager exists.
 */
package com.qiniu.droid.rtc;

/**
 * 音频文件混音器（已废弃，建议使用 {@link QNAudioMusicMixer}）：把本地音频文件混入麦克风音频。
 */
@Deprecated
public interface QNAudioMixer {

    /**
     * @param loopTimes 播放次数，-1 为无限循环，0 与 1 都播放一次
     */
    void start(int loopTimes);

    void stop();

    void pause();

    void resume();

    void seekTo(long position);

    long getDuration();

    long getCurrentPosition();

    /**
     * 设置麦克风与音乐的混音音量，取值 0.0 ~ 1.0
     */
    void setMixingVolume(float microphoneVolume, float musicVolume);

    /**
     * 设置音乐的播放音量，取值 0.0 ~ 1.0
     */
    void setPlayingVolume(float volume);
}
