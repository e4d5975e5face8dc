/*
 * Playback callbacks: onLog receives PlayerEvent records, onError receives QNError values.
 */
package com.qiniu.droid.rtplayer.core;

import com.qiniu.droid.rtplayer.QNError;

/**
 * 播放过程中的信息回调
 */
public interface PlayerListener {

    void onLog(PlayerEvent info);

    void onError(QNError error);
}
