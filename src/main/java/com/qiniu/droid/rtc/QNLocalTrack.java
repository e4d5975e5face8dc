/*
 * Local tracks add only destroy to the common track interface.
 */
package com.qiniu.droid.rtc;

/**
 * 本地轨道
 */
public interface QNLocalTrack extends QNTrack {

    void destroy();
}
