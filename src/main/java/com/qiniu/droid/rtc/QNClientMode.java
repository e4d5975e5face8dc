/*
 * Single constant, used as the first argument of QNRTCClientConfig.
 */
package com.qiniu.droid.rtc;

/**
 * 客户端场景
 */
public enum QNClientMode {
    RTC,
}
