/*
 * Single constant, so there is no other preference to choose.
 */
package com.qiniu.droid.rtc;

/**
 * 编码降级策略，由 {@link QNVideoEncoderConfig#getDegradation()} 交给 native 层。
 */
public enum QNDegradationPreference {
    MAINTAIN_FRAMERATE,
}
