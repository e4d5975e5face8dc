package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.mixing.AudioMixingListener;

/**
 * 音频文件混音器事件监听器：准备、播放进度、暂停、恢复、完成、停止与错误回调。
 */
@Deprecated
public interface QNAudioMixerListener extends AudioMixingListener {
}
