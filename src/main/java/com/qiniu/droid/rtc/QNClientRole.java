/*
 * Single constant, used as the second argument of QNRTCClientConfig.
 */
package com.qiniu.droid.rtc;

/**
 * 客户端角色
 */
public enum QNClientRole {
    BROADCASTER,
}
