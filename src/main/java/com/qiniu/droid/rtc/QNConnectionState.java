package com.qiniu.droid.rtc;

/**
 * 连接状态，由 native 层随 {@link QNClientEventListener#onConnectionStateChanged} 回调。
 */
public enum QNConnectionState {
}
