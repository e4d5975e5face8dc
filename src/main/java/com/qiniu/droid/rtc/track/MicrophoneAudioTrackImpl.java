/*
 * Microphone-backed local audio track that passes capture gain, event listeners and config to an
 * RtcAudioManager renderer, and sends mixer, ear-monitor and playback-volume calls to native code
 * through the track handle. initialize must run after construction so that the renderer is set
 * before the config is applied. The track holds at most one music, one effect and one source
 * mixer. Creating a new one frees the old one, and destroy frees all three before the parent class
 * clears its own state. Several public calls also record an APIFired platform event with a small
 * JSON payload describing the call.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMixer;
import com.qiniu.droid.rtc.QNAudioMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {
    /**
     * Mixers currently held by the track. Each is created by its create method and freed by the
     * matching destroy helper, and is null when none exists.
     */
    private RTCAudioMusicMixer musicMixer;
    private RTCAudioEffectMixer effectMixer;
    private RTCAudioSourceMixer sourceMixer;
    // 上次上报的采集音量，-1 表示尚未上报
    private double lastVolume = -1.0;

    @CalledByNative
    public MicrophoneAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    /**
     * The renderer is set first because applyConfig only writes to it when it is non-null, so
     * reversing these steps would drop the config.
     */
    public void initialize(RtcAudioManager renderer, QNMicrophoneAudioTrackConfig config) {
        super.setRenderer(renderer);
        applyConfig(config);
    }

    /**
     * 设置麦克风采集音量，音量范围为 0.0~10.0
     *
     * @param volume 采集音量
     */
    @Override
    public void setVolume(double volume) {
        // Out-of-range values are dropped with a warning and change neither the microphone gain
        // nor lastVolume.
        if (volume < 0 || volume > 10) {
            Logger.warning("MicrophoneAudioTrackImpl", "Not support parameter");
            return;
        }
        if (renderer != null) {
            renderer.setMicrophoneGain(volume);
        }

        // The gain is applied on every valid call, but the event is recorded only on the first
        // call or when the value moves at least 0.25 from the last reported one. For example,
        // after reporting 1.0, a call with 1.2 records nothing, while 1.3 records an event and
        // becomes the new lastVolume.
        if (lastVolume == -1 || Math.abs(volume - lastVolume) >= 0.25) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "local_id", getLocalId());
            JsonUtils.put(jsonObject, "volume", volume);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, jsonObject.toString()));
            lastVolume = volume;
        }
    }

    /**
     * 获取麦克风设备采集音量
     *
     * @return 采集音量
     */
    @Override
    public float getVolumeLevel() {
        return renderer.getMicrophoneVolume();
    }

    /**
     * <p>创建音频混音器。</p>
     *
     * @param filePath 混音音频文件
     * @param listener 音频混音接口
     * @return QNAudioMixer，filePath 为 null 时返回 null
     */
    @Override
    public QNAudioMixer createAudioMixer(String filePath, QNAudioMixerListener listener) {
        JSONObject jsonObject = new JSONObject();
        // The event is recorded before the null check, so a null path is still reported, with
        // music_path set to an empty string.
        JsonUtils.put(jsonObject, "music_path", filePath == null ? "" : filePath);
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CreateAudioMixer, jsonObject.toString()));

        if (filePath == null) {
            return null;
        }

        // Unlike the other mixers, this one is not stored in a field, so destroy does not free it.
        return QNInnerClassUtil.innerCreateAudioMixer(filePath, listener);
    }

    /**
     * <p>创建音乐混音器，会先销毁已有的音乐混音器。</p>
     *
     * @param filePath 混音音频文件
     * @param listener 音频混音接口
     * @return 混音器接口
     */
    @Override
    public QNAudioMusicMixer createAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        // Without a native track this returns null and leaves any existing music mixer untouched.
        if (!hasNativeTrack()) {
            return null;
        }
        destroyMusicMixer();
        musicMixer = new RTCAudioMusicMixer(listener);
        // The Java mixer object is passed as the native listener argument. The returned native
        // handle is stored on it so that destroyMusicMixer can later hand it back to native code.
        musicMixer.setNativeHandle(nativeCreateAudioMusicMixer(getNativeTrack(), filePath, musicMixer));
        return musicMixer;
    }

    /**
     * <p>创建音频音效。</p>
     *
     * @param listener 音频音效接口
     */
    @Override
    public QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        if (!hasNativeTrack()) {
            return null;
        }
        // The previous effect mixer is freed first, as for the music and source mixers.
        destroyEffectMixer();
        effectMixer = new RTCAudioEffectMixer(listener);
        effectMixer.setNativeHandle(nativeCreateAudioEffectMixer(getNativeTrack(), effectMixer));
        return effectMixer;
    }

    /**
     * <p>创建音频源混音器，会先销毁已有的音频源混音器。</p>
     *
     * @param listener 音频源混音接口
     * @return 音频源混音接口
     */
    @Override
    public QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        if (!hasNativeTrack()) {
            return null;
        }
        destroySourceMixer();
        sourceMixer = new RTCAudioSourceMixer(listener);
        // As with the music mixer, the Java object is the native listener and keeps the handle
        // that destroySourceMixer later passes back.
        sourceMixer.setNativeHandle(nativeCreateAudioSourceMixer(getNativeTrack(), sourceMixer));
        return sourceMixer;
    }

    /**
     * <p>设置耳返功能。</p>
     *
     * @param enable 耳返开关，false 关闭，true 打开。
     */
    @Override
    public void setEarMonitorEnabled(boolean enable) {
        // The call is silently ignored without a native track, and the requested state is not kept
        // on the Java side.
        if (hasNativeTrack()) {
            nativeSetEarMonitorEnabled(getNativeTrack(), enable);
        }
    }

    /**
     * <p>获取耳返功能有效状态。</p>
     *
     * @return 耳返功能有效状态
     */
    @Override
    public boolean isEarMonitorEnabled() {
        // Without a native track this reports false, whatever setEarMonitorEnabled was called with
        // earlier.
        if (hasNativeTrack()) {
            return nativeIsEarMonitorEnabled(getNativeTrack());
        }
        return false;
    }

    /**
     * <p>设置音频事件监听器{@link QNMicrophoneEventListener}。</p>
     *
     * @param listener 音频事件监听器
     */
    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // The listener is attached only when a renderer is set, but the API event is recorded in
        // both cases.
        if (renderer != null) {
            renderer.setEventListener(listener);
        }
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, jsonObject.toString()));
    }

    /**
     * <p>设置音频播放的音量。</p>
     *
     * @param volume 音量大小
     */
    @Override
    public void setPlayingVolume(float volume) {
        if (hasNativeTrack()) {
            nativeSetPlayingVolume(getNativeTrack(), volume);
        }
    }

    /**
     * <p>获取音频播放的音量。</p>
     */
    @Override
    public float getPlayingVolume() {
        if (hasNativeTrack()) {
            return nativeGetPlayingVolume(getNativeTrack());
        }

        // Returns 0 when there is no native track, not a measured volume.
        return 0f;
    }

    @Override
    public void destroy() {
        // The renderer is reset and the mixers freed before super.destroy(), because each destroy
        // helper only acts while hasNativeTrack() is still true.
        if (renderer != null) {
            renderer.resetState();
        }
        destroyEffectMixer();
        destroyMusicMixer();
        destroySourceMixer();
        super.destroy();
    }

    private void applyConfig(QNMicrophoneAudioTrackConfig config) {
        if (renderer != null) {
            renderer.setExternalAudioRecord(false);
            // The sample rate and channel count from the config's audio quality become the
            // renderer's input parameters.
            renderer.setInputParams(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
            renderer.setUseCommunicationMode(config.isCommunicationModeOn());
        }
    }

    private void destroyMusicMixer() {
        if (hasNativeTrack() && musicMixer != null) {
            // The handle is read before release() and passed to the native destroy call
            // afterwards. The Java side is released first, and nulling the field makes repeated
            // calls no-ops.
            long musicMixerNative = musicMixer.getNativeHandle();
            musicMixer.release();
            nativeDestroyAudioMusicMixer(getNativeTrack(), musicMixerNative);
            musicMixer = null;
        }
    }

    private void destroyEffectMixer() {
        if (hasNativeTrack() && effectMixer != null) {
            long effectMixerNative = effectMixer.getNativeHandle();
            effectMixer.release();
            nativeDestroyAudioEffectMixer(getNativeTrack(), effectMixerNative);
            effectMixer = null;
        }
    }

    private void destroySourceMixer() {
        if (hasNativeTrack() && sourceMixer != null) {
            long sourceMixerNative = sourceMixer.getNativeHandle();
            sourceMixer.release();
            nativeDestroyAudioSourceMixer(getNativeTrack(), sourceMixerNative);
            sourceMixer = null;
        }
    }

    /**
     * Returns the native mixer handle, which the destroy helpers later pass to the matching
     * nativeDestroy call together with the track handle.
     */
    private static native long nativeCreateAudioMusicMixer(long track, String absolutePath, QNAudioMusicMixerListener listener);

    private static native void nativeDestroyAudioMusicMixer(long track, long mixer);

    private static native long nativeCreateAudioEffectMixer(long track, QNAudioEffectMixerListener listener);

    private static native void nativeDestroyAudioEffectMixer(long track, long mixer);

    private static native long nativeCreateAudioSourceMixer(long track, QNAudioSourceMixerListener listener);

    private static native void nativeDestroyAudioSourceMixer(long track, long mixer);

    private static native void nativeSetEarMonitorEnabled(long track, boolean enabled);

    private static native boolean nativeIsEarMonitorEnabled(long track);

    private static native void nativeSetPlayingVolume(long track, float volume);

    private static native float nativeGetPlayingVolume(long track);
}
