package com.qiniu.droid.rtc.mixing;

/**
 * Base of the file mixers. RTCAudioMixingManager is the implementation.
 */
public abstract class AudioMixingController {
}
