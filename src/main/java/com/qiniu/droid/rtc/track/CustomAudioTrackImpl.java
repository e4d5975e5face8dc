/*
 * Feeds app-supplied PCM audio into a native track. Each pushAudioFrame copies the frame's bytes
 * and format into native code and updates a running count and time span. destroy reports these
 * once as a single PushAudioFrame platform event, then resets them. Volume get and set go straight
 * to native code, and each native call is skipped and logged when no native track exists.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.renderer.audio.AudioTransformerHolder;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {
    /**
     * Package-visible so other code can attach it; destroy releases it and clears the reference.
     */
    AudioTransformerHolder audioSink;

    /**
     * Frames pushed since construction or the last destroy.
     */
    private int frameCount;
    private long startTime;
    private long endTime;

    @CalledByNative
    public CustomAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void pushAudioFrame(QNAudioFrame frame) {

        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }

        // Only frame.getSize() bytes are copied, starting at position 0. This resets the position
        // and limit of the frame's own buffer, so the caller's buffer is left at its limit
        // afterwards.
        byte[] data = new byte[frame.getSize()];
        frame.getData().position(0);
        frame.getData().limit(frame.getSize());
        frame.getData().get(data);
        nativePushAudioFrame(getNativeTrack(), data, frame.getSize(), frame.getBitsPerSample(),
                frame.getSampleRate(), frame.getNumberOfChannels());
        // Counted for the push summary that destroy records.
        endTime = System.currentTimeMillis();
        // Example: pushes at 1000 ms and 1040 ms give startTime 1000, endTime 1040 and frameCount
        // 2, so destroy reports count 2 and duration_ms 40. Because of the post-increment, only
        // the first push sets startTime.
        if (frameCount++ == 0) {
            startTime = endTime;
        }
    }

    @Override
    public void setVolume(double value) {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }
        nativeSetVolume(getNativeTrack(), value);
    }

    @Override
    public float getVolumeLevel() {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return 0;
        }
        return nativeGetVolume(getNativeTrack());
    }

    private static native void nativePushAudioFrame(long track, byte[] bytes, int sizeInBytes,
                                                    int bitsPerSample, int sampleRate,
                                                    int numberOfChannels);

    @Override
    public void destroy() {
        if (audioSink != null) {
            audioSink.release();
            audioSink = null;
        }
        // With no frames pushed, no event is recorded. Zeroing the counters stops a repeated
        // destroy from reporting the same pushes twice.
        if (frameCount > 0) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "count", frameCount);
            JsonUtils.put(jsonObject, "duration_ms", endTime - startTime);
            QNRTCNative.recordPlatformEvent(
                    PlatformEvent.PlatformEventType.APIFired,
                    new EventAPIFired(EventAPIFired.API.PushAudioFrame, jsonObject.toString())
            );
            startTime = 0;
            endTime = 0;
            frameCount = 0;
        }
        // The sink is released and the summary recorded before the base teardown runs.
        super.destroy();
    }

    private static native void nativeSetVolume(long track, double volume);

    private static native float nativeGetVolume(long track);
}
