package com.qiniu.droid.rtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * 音频源 Callback
 */
public interface QNAudioSourceCallback extends WebRtcAudioRecord.WebRtcAudioSourceCallback {
}
