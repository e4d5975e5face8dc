/*
 * leave is its only operation; QNInnerClassUtil implements it over a native handle.
 */
package com.qiniu.droid.rtc;

/**
 * RTC 客户端，由 {@link QNRTC#createClient} 创建。
 */
public interface QNRTCClient {

    void leave();
}
