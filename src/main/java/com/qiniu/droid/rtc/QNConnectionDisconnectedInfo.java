package com.qiniu.droid.rtc;

/**
 * 连接断开的信息，由 native 层随 {@link QNClientEventListener#onConnectionStateChanged} 回调。
 */
public class QNConnectionDisconnectedInfo {
}
