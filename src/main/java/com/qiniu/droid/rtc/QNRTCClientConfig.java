/*
 * Mode and role are fixed at construction, and the class declares no getters for them.
 */
package com.qiniu.droid.rtc;

/**
 * RTC 客户端配置，交给 native 层创建客户端。
 */
public class QNRTCClientConfig {
    private final QNClientMode mMode;
    private final QNClientRole mRole;

    public QNRTCClientConfig(QNClientMode mode, QNClientRole role) {
        mMode = mode;
        mRole = role;
    }
}
