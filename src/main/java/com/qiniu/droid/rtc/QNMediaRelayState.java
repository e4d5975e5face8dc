package com.qiniu.droid.rtc;

/**
 * 跨房媒体转发状态，由 native 层随 {@link QNClientEventListener#onMediaRelayStateChanged} 回调。
 */
public enum QNMediaRelayState {
}
