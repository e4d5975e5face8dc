package com.qiniu.droid.rtc;

/**
 * Room connection states, reported through onRoomStateChanged or onStateChanged.
 */
public enum QNRoomState {
    /**
     * 空闲状态
     */
    IDLE,
    /**
     * 连接中
     */
    CONNECTING,
    /**
     * 已连接上
     */
    CONNECTED,
    /**
     * 重连中
     */
    RECONNECTING,
    /**
     * 已经重连上
     */
    RECONNECTED,
}
