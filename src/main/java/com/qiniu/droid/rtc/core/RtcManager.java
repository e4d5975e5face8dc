/*
 * Owns what one RTC engine instance shares: the audio engine, an EGL context, network-type
 * monitoring and the local tracks created through it. The constructor loads the native library and
 * picks a random session id. initialize must run next, because track creation and every audio call
 * use the audio engine it builds. The track factories get native-backed tracks, set them up and
 * record them. destroy stops the recorder, network monitoring and audio engine, destroys the
 * recorded tracks, releases EGL and zeroes the session id so earlier nonzero ids no longer
 * validate.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixingManager;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtc.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.webrtc.EglBase;
import org.webrtc.NativeLibrary;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;

public class RtcManager {

    /**
     * Only non-null tracks from the factories below are added; destroy destroys each one and then
     * clears the list.
     */
    private final List<QNLocalTrack> localTracks = new ArrayList<>();
    /**
     * Bound to the main looper, so audio-route callbacks reach the app listener on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QNRTCSetting setting;
    /**
     * Created with the manager, shared through getEglBaseContext and released only in destroy.
     */
    private final EglBase eglBase = EglBase.create();
    private final ConnectionTypeObserver connectionTypeObserver = new ConnectionTypeObserver();

    private Context context;
    private RtcAudioManager audioEngine;
    private RTCAudioMixingManager audioRecorder;
    private NetworkMonitorAutoDetect.ConnectionType connectionType;
    private QNRTCEventListener eventListener;
    private QNAudioFrameListener audioFrameListener;

    /**
     * A random value from construction until destroy sets it to 0; read and written only inside
     * synchronized methods.
     */
    private long sessionId;
    /**
     * Set first in destroy so that removeTrack leaves the list alone while destroy iterates and
     * clears it.
     */
    private volatile boolean destroyed = false;

    public RtcManager(Context context, QNRTCSetting setting) {
        this.context = context.getApplicationContext();
        this.setting = setting;
        sessionId = new Random().nextLong();

        // The ternary binds before the concatenation: with no custom directory the bare name
        // "qndroid_rtc" is passed, otherwise a full path such as "/data/libs" + separator +
        // "libqndroid_rtc.so".
        String path = setting.getCustomSharedLibraryDir() == null ? "qndroid_rtc" : setting.getCustomSharedLibraryDir()
                + File.separator + "libqndroid_rtc.so";
        NativeLibrary.initialize(new NativeLibrary.DefaultLoader(), path);
    }

    /**
     * Builds and starts the audio engine, then registers the network observer before monitoring
     * starts.
     */
    public void initialize(RTCSdkConfig sdkConfig) {
        setupAudioEngine(context, sdkConfig);

        NetworkMonitor.getInstance().addObserver(connectionTypeObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    public RtcAudioManager getAudioEngine() {
        return audioEngine;
    }

    public Context getContext() {
        return context;
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Each factory follows one pattern: a null track from native code is logged and returned as
     * null without being tracked.
     */
    public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        MicrophoneAudioTrackImpl audioTrack =
                QNRTCNative.createMicrophoneAudioTrack(config);
        if (audioTrack != null) {
            // Needs the audio engine, so initialize must have run before this factory is used.
            audioTrack.initialize(audioEngine, config);
            localTracks.add(audioTrack);
        } else {
            Logger.w("RTCManager", "create MicrophoneAudioTrack fail!");
        }
        return audioTrack;
    }

    public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        CustomAudioTrackImpl audioTrack =
                QNRTCNative.createCustomAudioTrack(config);
        if (audioTrack != null) {
            audioTrack.setRenderer(audioEngine);
            localTracks.add(audioTrack);
        } else {
            Logger.w("RTCManager", "create CustomAudioTrack fail!");
        }
        return audioTrack;
    }

    public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        CameraVideoTrackImpl videoTrack =
                QNRTCNative.createCameraVideoTrack(config);
        if (videoTrack != null) {
            // The camera is opened as soon as the track exists, using the same config.
            videoTrack.openCamera(config);
            localTracks.add(videoTrack);
        } else {
            Logger.w("RTCManager", "create CameraVideoTrack fail!");
        }
        return videoTrack;
    }

    public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        ScreenVideoTrackImpl videoTrack =
                QNRTCNative.createScreenVideoTrack(config);
        if (videoTrack != null) {
            videoTrack.applyConfig(config);
            localTracks.add(videoTrack);
        } else {
            Logger.w("RTCManager", "create ScreenVideoTrack fail!");
        }
        return videoTrack;
    }

    public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        CustomVideoTrackImpl videoTrack =
                QNRTCNative.createCustomVideoTrack(config);
        if (videoTrack != null) {
            videoTrack.applyConfig(config);
            localTracks.add(videoTrack);
        } else {
            Logger.w("RTCManager", "create CustomVideoTrack fail!");
        }
        return videoTrack;
    }

    /**
     * Ignored once destroy has begun.
     */
    public void removeTrack(QNLocalTrack track) {
        if (localTracks != null && !destroyed) {
            localTracks.remove(track);
        }
    }

    public void setEventListener(QNRTCEventListener listener) {
        eventListener = listener;
    }

    /**
     * These three setters call the audio engine directly, which is only assigned in initialize.
     */
    public void setAudioMuted(boolean mute) {
        audioEngine.setSpeakerMute(mute);
    }

    public void setAudioScene(QNAudioScene scene) {
        audioEngine.setAudioScene(scene);
    }

    public void setSpeakerEnabled(boolean enabled) {
        audioEngine.setSpeakerphoneOn(enabled);
    }

    /**
     * After destroy only an id of 0 matches.
     */
    public synchronized boolean isSessionValid(long sessionId) {
        return sessionId == this.sessionId;
    }

    public synchronized long getSessionId() {
        return this.sessionId;
    }

    /**
     * The recorder is stopped and released before the audio engine it was built on is stopped;
     * tracks are destroyed before EGL is released, and the session id is reset last.
     */
    public synchronized void destroy() {
        destroyed = true;
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }

        NetworkMonitor.getInstance().removeObserver(connectionTypeObserver);
        NetworkMonitor.getInstance().stopMonitoring();
        releaseAudioEngine();

        for (QNLocalTrack track : localTracks) {
            track.destroy();
        }
        localTracks.clear();

        eglBase.release();

        sessionId = 0;
        Logger.i("RTCManager", "destroy()");
    }

    /**
     * Created lazily from the engine's record format and reused until destroy nulls it, after
     * which a later call builds a new one.
     */
    public RTCAudioMixingManager getAudioRecorder() {
        if (audioRecorder == null) {
            audioRecorder = new RTCAudioMixingManager(audioEngine.getRecordFormat(), audioEngine);
        }
        return audioRecorder;
    }

    public void setAudioFrameListener(QNAudioFrameListener listener) {
        // Passing null detaches the listener last set here; a new listener replaces it.
        if (listener == null) {
            audioEngine.removePlaybackFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            // The previous listener is removed before the new one is added, so at most one
            // listener set through this method stays registered.
            audioEngine.removePlaybackFrameListener(audioFrameListener);
            audioFrameListener = listener;
            audioEngine.addPlaybackFrameListener(audioFrameListener);
        }
    }

    private void setupAudioEngine(Context context, RTCSdkConfig sdkConfig) {
        // The device listener is attached before start, so route changes from startup onward reach
        // AudioRouteObserver.
        audioEngine = RtcAudioManager.create(context.getApplicationContext(), setting, sdkConfig);
        // 音频设备变化监听
        audioEngine.setAudioDeviceListener(new AudioRouteObserver());
        audioEngine.start();
    }

    private void releaseAudioEngine() {
        if (audioEngine != null) {
            // The listener is detached before stop, so stopping the engine sends no route change
            // to the app.
            audioEngine.setAudioDeviceListener(null);
            audioEngine.stop();
        }
    }

    private class ConnectionTypeObserver implements NetworkMonitor.NetworkObserver {
        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // A platform event is recorded only when the type differs from the last one seen; the
            // first report always counts because the field starts null. For example WIFI then WIFI
            // gives one event, WIFI then a cellular type gives two.
            if (RtcManager.this.connectionType == null || !RtcManager.this.connectionType.equals(connectionType)) {
                QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.NetworkType, new PlatformEvent.EventNetworkType(connectionType));
            }
            RtcManager.this.connectionType = connectionType;
        }
    }

    private class AudioRouteObserver implements AudioDeviceListener {
        @Override
        public void onAudioDeviceChanged(QNAudioDevice device) {
            // eventListener is read when the posted task runs, not when the device change arrives.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                }
            });
        }
    }
}
