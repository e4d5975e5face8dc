/*
 * Builds the hidden implementations behind the public interfaces. A client wraps a native handle,
 * and innerDestroyClient frees it. A file mixer forwards each call to the SDK-wide
 * RTCAudioMixingManager. The handle is the only mutable state, and both client methods are
 * synchronized, so leave never runs while destroy is freeing it. Each mixer call fetches the
 * manager afresh, so a mixer holds no reference across init and deinit.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixingManager;

/**
 * Creates the implementations of the client and the file mixer, which the public API only knows
 * by their interfaces.
 */
public class QNInnerClassUtil {

    /**
     * Wraps the native client handle returned by QNRTCNative.createClient.
     */
    public static QNRTCClient innerCreateRTCClient(long nativeClient) {
        return new RTCClientImpl(nativeClient);
    }

    /**
     * The cast means only clients from innerCreateRTCClient are accepted; any other QNRTCClient
     * throws ClassCastException. Calling it twice does nothing the second time, because destroy
     * zeroes the handle.
     */
    public static void innerDestroyClient(QNRTCClient client) {
        ((RTCClientImpl) client).destroy();
    }

    /**
     * The mixer mixes the file into the microphone audio through the SDK's mixing manager, which
     * needs QNRTC.init first.
     */
    public static QNAudioMixer innerCreateAudioMixer(String filePath, QNAudioMixerListener listener) {
        return new AudioMixerImpl(filePath, listener);
    }

    private static class RTCClientImpl implements QNRTCClient {
        /**
         * Zero once destroyed; later calls do nothing.
         */
        private long nativeClient;

        RTCClientImpl(long nativeClient) {
            this.nativeClient = nativeClient;
        }

        @Override
        public synchronized void leave() {
            // Skipped after destroy, so leave on a destroyed client never passes 0 to native code.
            if (nativeClient != 0) {
                nativeLeave(nativeClient);
            }
        }

        synchronized void destroy() {
            if (nativeClient != 0) {
                nativeDestroy(nativeClient);
                // Zeroed after the native call and under the same lock, so a repeated or
                // concurrent destroy sees 0 and never frees the handle twice.
                nativeClient = 0;
            }
        }
    }

    private static class AudioMixerImpl implements QNAudioMixer {
        private final String filePath;
        private final QNAudioMixerListener listener;

        AudioMixerImpl(String filePath, QNAudioMixerListener listener) {
            this.filePath = filePath;
            this.listener = listener;
        }

        /**
         * Records the call as an APIFired event, then returns the SDK's mixer: null before
         * QNRTC.init and after deinit, when every call is a no-op.
         */
        private RTCAudioMixingManager mixer(EventAPIFired.API api, boolean reportOnce) {
            // The event is recorded even when the manager is null, so calls made before init are
            // still reported. reportOnce is true only for seekTo and the two volume setters.
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new EventAPIFired(api, reportOnce));
            return QNRTCCore.getMixer();
        }

        @Override
        public void start(int loopTimes) {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerStart, false);
            if (mixer != null) {
                // The manager comes from a static getter and may be shared, so this mixer's
                // listener is set again on every start, just before playback begins.
                mixer.setEventListener(listener);
                mixer.start(filePath, loopTimes);
            }
        }

        @Override
        public void stop() {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerStop, false);
            if (mixer != null) {
                mixer.stop();
            }
        }

        @Override
        public void pause() {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerPause, false);
            if (mixer != null) {
                mixer.pause();
            }
        }

        @Override
        public void resume() {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerResume, false);
            if (mixer != null) {
                mixer.resume();
            }
        }

        @Override
        public void seekTo(long position) {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerSeekTo, true);
            if (mixer != null) {
                mixer.seekTo(position);
            }
        }

        @Override
        public long getDuration() {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerGetDuration, false);
            // With no manager the result is 0, the same as for an empty file, so 0 alone does not
            // show that init has happened.
            return mixer != null ? mixer.getDuration() : 0;
        }

        @Override
        public long getCurrentPosition() {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerGetCurrentPosition, false);
            return mixer != null ? mixer.getCurrentPosition() : 0;
        }

        @Override
        public void setMixingVolume(float microphoneVolume, float musicVolume) {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerSetMixingVolume, true);
            if (mixer != null) {
                // The interface gives the order microphone then music, and that order is passed
                // unchanged to setMixingVolumes.
                mixer.setMixingVolumes(microphoneVolume, musicVolume);
            }
        }

        @Override
        public void setPlayingVolume(float volume) {
            RTCAudioMixingManager mixer = mixer(EventAPIFired.API.AudioMixerSetPlayingVolume, true);
            if (mixer != null) {
                mixer.setPlayVolume(volume);
            }
        }
    }

    /**
     * Both natives take the raw handle; the callers above check that it is non-zero first.
     */
    private static native void nativeLeave(long client);

    private static native void nativeDestroy(long client);
}
