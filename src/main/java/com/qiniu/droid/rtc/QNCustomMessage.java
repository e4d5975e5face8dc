package com.qiniu.droid.rtc;

/**
 * 自定义消息，由 native 层随 {@link QNClientEventListener#onMessageReceived} 回调。
 */
public class QNCustomMessage {
}
