/*
 * Adding a constant requires a Severity at the same ordinal.
 */
package com.qiniu.droid.rtc;

/**
 * 日志级别。QNRTCCore.setLogConfig 按序号映射到 org.webrtc.Logging.Severity，
 * 所以顺序与之相同（VERBOSE、INFO、WARNING、ERROR）；null 表示关闭。
 */
public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
}
