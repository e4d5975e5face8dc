/*
 * Base for local audio tracks. It keeps one microphone frame listener registered with an
 * RtcAudioManager renderer and replaces or removes it on request and on destroy. Volume control is
 * left to subclasses.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
    /**
     * Set through setRenderer; setAudioFrameListener dereferences it without a null check, so it
     * must be set first.
     */
    RtcAudioManager renderer;
    private QNAudioFrameListener audioFrameListener;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setRenderer(RtcAudioManager audioFrameRenderer) {
        renderer = audioFrameRenderer;
    }

    @Override
    public void setVolume(double value) {
        // not support now
    }

    @Override
    public float getVolumeLevel() {
        // not support now
        return 0F;
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, jsonObject.toString()));
        // Null unregisters the current listener. A new listener replaces the old one, which is
        // removed first, so at most one listener from this track is registered.
        if (listener == null) {
            renderer.removeMicrophoneFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            if (audioFrameListener != null) {
                renderer.removeMicrophoneFrameListener(audioFrameListener);
            }
            audioFrameListener = listener;
            renderer.addMicrophoneFrameListener(audioFrameListener);
        }
    }

    @Override
    public void destroy() {
        // Guarded so that with no renderer or no listener, destroy removes nothing.
        if (renderer != null && audioFrameListener != null) {
            renderer.removeMicrophoneFrameListener(audioFrameListener);
            audioFrameListener = null;
        }
        super.destroy();
    }
}
