/*
 * Drives Android audio routing and the WebRTC JavaAudioDeviceModule for one call session. start()
 * saves the system mode, speakerphone and mute flags, builds the module with capture and playback
 * callbacks, picks communication or normal mode from the scene and wired-headset presence, then
 * starts bluetooth tracking and a headset-plug receiver; stop() restores the saved values and
 * tears all of it down. Bluetooth, headset and speaker events all funnel into
 * updateAudioDeviceState(), which rebuilds the set of available devices and applies one. Capture
 * frames pass through recordLock-guarded callbacks that apply gain, fan out to listeners and
 * measure volume.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.AppUtils;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.PcmVolume;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Instances come only from create(). The constructor leaves state INITIALIZED, start() and
 * resetState() set STARTED, two public setters promote STARTED to RUNNING, and stop() sets
 * UNINITIALIZED.
 */
public class RtcAudioManager {
    private static final String TAG_RTC_AUDIO_MANAGER = "RTCAudioManager";

    /**
     * Exact, case-sensitive Build.MODEL strings. On a match, capture and playback are forced to 16
     * kHz unless external audio record is on, and setInputParams then ignores rate requests, so
     * the fixed rate stays in place.
     */
    public static final List<String> LOW_SAMPLE_RATE_MODELS = Arrays.asList(
            "MI 8",
            "MI 5s",
            "MI 5s Plus",
            "Nexus 6P",
            "OE106",
            "OPPO R9s",
            "vivo X7",
            "BAH-W09",
            "oi118 V18 Pro",
            "vivo X9s Plus",
            "MI 5X",
            "LLD-AL00",
            "PCRM00",
            "S3",
            "MI CC 9 Meitu Edition",
            "OPPO R9s Plus",
            "HWI-AL00",
            "vivo X21i A",
            "vivo x9puls",
            "SM-G9750",
            "SHT-W09",
            "MI NOTE PRO",
            "vivo X20A",
            "BND-AL10",
            "V1913A",
            "MI PAD 4 PLUS",
            "MI PAD 4",
            "vivo X7Plus",
            "ANE-AL00",
            "vivoY7s",
            "LYA-AL00",
            "V1818CA",
            "Mi Note 3",
            "LLD-AL10",
            "V1901A",
            "vivo X6S A"
    );

    /**
     * Only RUNNING lets updateAudioDeviceState start bluetooth SCO; STARTED routes audio but
     * leaves SCO alone, and UNINITIALIZED makes routing return at once.
     */
    public enum AudioState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        RUNNING,
    }

    private final Context context;
    private final AudioManager audioManager;
    private final BluetoothManager bluetoothManager;
    private JavaAudioDeviceModule audioDeviceModule;
    private MicrophoneErrorCallback microphoneErrorCallback;
    private MicrophoneSourceCallback microphoneSourceCallback;
    private AudioSourceFrameCallback audioSourceCallback;
    private PlaybackDataCallback playDataCallback;
    /**
     * System mode captured by start() and written back by resetState(); it holds MODE_INVALID
     * until the first start().
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private QNAudioScene audioScene;
    private QNAudioDevice defaultAudioDevice = QNAudioDevice.SPEAKER_PHONE;
    /**
     * Speakerphone and mute flags captured by start() so that resetState() can put them back.
     */
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    /**
     * volatile because start() and the headset receiver write it, while routing and mode decisions
     * read it.
     */
    private volatile boolean wiredHeadsetConnected = false;
    private volatile AudioState state;
    /**
     * Device last applied. applyAudioDevice compares against it so the listener and the native
     * event fire only on a real change; start() resets it to NONE, so the first routing always
     * notifies.
     */
    private QNAudioDevice activeDevice;
    /**
     * Replaced wholesale by updateAudioDeviceState; the SCO-on callback adds BLUETOOTH to it
     * directly. applyAudioDevice asserts its device is in this set, so every caller must add a
     * device here before applying it.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();
    private BroadcastReceiver wiredHeadsetReceiver;
    private AudioDeviceListener audioDeviceListener = null;
    /**
     * Silent playback stream kept alive while SCO is on and neither record nor track exists;
     * dummyHandler runs its write loop on a dedicated thread.
     */
    private AudioTrack dummyAudioTrack;
    private Handler dummyHandler;
    /**
     * recordLock guards the microphone gain, both capture listener lists and each capture callback
     * run; playLock guards only the playback listener list.
     */
    private final Object recordLock = new Object();
    private final Object playLock = new Object();
    /**
     * Set by the record and track event listeners. When both are true, the DEFAULT scene enters
     * communication mode, and either one being true stops a dummy track from being created.
     */
    private volatile boolean recordInitialized;
    private volatile boolean trackInitialized;
    private boolean disableHardwareAec = false;
    private boolean disableNoiseSuppressor = false;
    private boolean externalAudioRecord;
    /**
     * -1 means no override, 1 forces the speaker, 0 forces the earpiece; only setSpeakerphoneOn
     * writes it, and nothing here sets it back to -1.
     */
    private int forcedRoute = -1;
    /**
     * Channels, rate and bits of captured frames, refreshed from the module; capture callbacks and
     * the dummy track read it, so it must be set by start() before either runs.
     */
    private QNAudioFormat recordFormat;
    private RTCSdkConfig sdkConfig;

    /**
     * Builds the manager without touching the module; start() must run before the module,
     * listeners or speaker mute are used.
     */
    public static RtcAudioManager create(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        return new RtcAudioManager(context, setting, config);
    }

    /**
     * synchronized together with stop() and updateAudioDeviceState, so routing never interleaves
     * with setup or teardown.
     */
    public synchronized void start() {
        if (state == AudioState.UNINITIALIZED) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Error: please initialize first");
            return;
        }

        if (state == AudioState.RUNNING) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "AudioManager is already active");
            return;
        }

        Logger.i(TAG_RTC_AUDIO_MANAGER, "AudioManager starting...");
        // Store current audio state so we can restore it when stop() is called
        savedAudioMode = audioManager.getMode();
        // Headset presence must be known before the module is built: createAudioDeviceModule and
        // the mode choice below both fall back to normal mode and the MIC source when one is
        // plugged in.
        wiredHeadsetConnected = hasWiredHeadset();
        audioDeviceModule = createAudioDeviceModule();
        // Reads the format the new module actually chose, so recordFormat reflects any 16 kHz
        // override.
        updateRecordFormat();

        // Set external audio record
        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);

        // Add audio callback
        microphoneSourceCallback = new MicrophoneSourceCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneSourceCallback);
        audioSourceCallback = new AudioSourceFrameCallback();
        audioDeviceModule.setAudioSourceCallback(audioSourceCallback);

        // Add play callback
        playDataCallback = new PlaybackDataCallback();
        audioDeviceModule.setPlayDataCallback(playDataCallback);

        // STARTED, not RUNNING: updateAudioDeviceState will not start SCO until
        // setExternalAudioRecord or setUseCommunicationMode promotes the state.
        state = AudioState.STARTED;
        activeDevice = QNAudioDevice.NONE;
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        // Example: VOICE_CHAT with no wired headset gives MODE_IN_COMMUNICATION; VOICE_CHAT with a
        // headset, or any other scene, gives MODE_NORMAL. This matches the flag passed to the
        // module builder.
        audioManager.setMode(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetConnected ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        // Sets the microphone mute state.
        setMicrophoneMute(false);
        // Emptied so stale devices from an earlier session cannot satisfy applyAudioDevice's
        // assertion before routing rebuilds the set.
        availableDevices.clear();

        bluetoothManager.start();
        Logger.i(TAG_RTC_AUDIO_MANAGER, "bluetooth enabled : " + bluetoothManager.isBluetoothEnabled());
        // Routing runs here only when bluetooth is disabled; otherwise it is left to the
        // BluetoothEventHandler callbacks and the public routing calls.
        if (!bluetoothManager.isBluetoothEnabled()) {
            updateAudioDeviceState();
        }
        // Register receiver for broadcast intents related to adding/removing a
        // wired headset (Intent.ACTION_HEADSET_PLUG).
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        Logger.i(TAG_RTC_AUDIO_MANAGER, "AudioManager started");
    }

    /**
     * Builds a fresh module from the current scene, headset flag and config. The record error
     * callback is kept in a field so that setEventListener can reach it after start().
     */
    private JavaAudioDeviceModule createAudioDeviceModule() {
        microphoneErrorCallback = new MicrophoneErrorCallback();
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetConnected)
                .setAudioSource(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetConnected ?
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION :
                        MediaRecorder.AudioSource.MIC)
                .setAudioRecordEventListener(new RecordEventListener())
                .setAudioRecordErrorCallback(microphoneErrorCallback)
                .setAudioTrackEventListener(new TrackEventListener())
                .setAudioTrackErrorCallback(new TrackErrorCallback());

        // Only asks the module to use or skip the platform echo canceler; whether one exists is
        // left to the module.
        if (disableHardwareAec) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }

        // 当前硬件级别只用来判断关不关硬件降噪
        if (disableNoiseSuppressor || sdkConfig.getAudioSoftAECConfig().enableRtcDenoise) {
            // Hardware noise suppression is turned off when it is disabled here or when the SDK
            // config enables its own denoise.
            Logger.w(TAG_RTC_AUDIO_MANAGER, "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        // Use 16 kHz on listed models or when configured, unless external audio record is enabled
        if ((LOW_SAMPLE_RATE_MODELS.contains(Build.MODEL) || sdkConfig.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k)
                && !externalAudioRecord) {
            // Example: a listed model with external record off gets 16000 Hz in and out; with
            // external record on, the module's default rate is kept even on a listed model.
            Logger.w(TAG_RTC_AUDIO_MANAGER, "use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        } else {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "use default audio sample rate on " + Build.MODEL);
        }

        return builder.createAudioDeviceModule();
    }

    /**
     * Safe to call before start(): the flag is stored, and start() pushes it into the new module.
     * After start() it is applied at once. The 16 kHz decision in createAudioDeviceModule and
     * setInputParams also reads it.
     */
    public void setExternalAudioRecord(boolean enable) {
        // Only a started manager becomes RUNNING, so a call before start() does not make start()
        // return as if already active.
        if (state == AudioState.STARTED) {
            state = AudioState.RUNNING;
        }
        this.externalAudioRecord = enable;
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        }
    }

    /**
     * Passing true switches the scene to VOICE_CHAT; passing false leaves the scene unchanged.
     * Routing is refreshed unless bluetooth is enabled and hasHeadset() reports false.
     */
    public void setUseCommunicationMode(boolean enable) {
        Logger.i(TAG_RTC_AUDIO_MANAGER, "setUseCommunicationMode : " + enable);

        if (state == AudioState.STARTED) {
            state = AudioState.RUNNING;
        }

        if (enable) {
            setAudioScene(QNAudioScene.VOICE_CHAT);
        }
        if (!bluetoothManager.isBluetoothEnabled() || bluetoothManager.hasHeadset()) {
            updateAudioDeviceState();
        }
    }

    /**
     * The scene is stored even when the mode change is deferred. With SCO on or a wired headset
     * plugged it returns early, and the SCO-off and headset-unplug paths later call
     * setAudioScene(audioScene) to apply the stored value.
     */
    public void setAudioScene(QNAudioScene audioScene) {
        this.audioScene = audioScene;
        if (audioManager.isBluetoothScoOn()) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "BluetoothSco is connected, audio scene will be valid until sco disconnected");
            return;
        }

        if (wiredHeadsetConnected) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "Wired headset is plugged in, audio scene will be valid until it is plugged out");
            return;
        }

        // if user set audio aec mode and audio hardware aec by config, we should always use default scene
        if (sdkConfig.getAudioAECMode() != RTCSdkConfig.AudioAECMode.Invalid && sdkConfig.isAudioAECHardware()) {
            // When the config fixes an AEC mode and picks hardware AEC, the scene is forced to
            // DEFAULT. This overwrites the stored field, so later re-applications also see
            // DEFAULT.
            Logger.i(TAG_RTC_AUDIO_MANAGER, "overwrite audio scene from " + this.audioScene.name() + " to " + QNAudioScene.DEFAULT.name());
            this.audioScene = QNAudioScene.DEFAULT;
        }

        Logger.d(TAG_RTC_AUDIO_MANAGER, "setAudioScene: " + this.audioScene.name());
        // VOICE_CHAT always asks for communication mode; DEFAULT asks for it only while both
        // record and track are initialized. Example: DEFAULT with only the track live gives normal
        // mode.
        updateAudioMode((this.audioScene == QNAudioScene.DEFAULT && recordInitialized && trackInitialized) || this.audioScene == QNAudioScene.VOICE_CHAT);
    }

    /**
     * @param sampleRate in Hz
     * @param channels   number of channels (1 or 2)
     */
    public void setInputParams(int sampleRate, int channels) {
        // On 16 kHz devices the request is dropped entirely, keeping the rate fixed by
        // createAudioDeviceModule.
        if ((LOW_SAMPLE_RATE_MODELS.contains(Build.MODEL) || sdkConfig.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k)
                && !externalAudioRecord) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }

        // A configured channel setting overrides the caller's: Stereo gives 2, and any other
        // non-Invalid value gives 1.
        if (sdkConfig.getAudioRecordChannel() != RTCSdkConfig.AudioRecordChannel.Invalid) {
            channels = sdkConfig.getAudioRecordChannel() == RTCSdkConfig.AudioRecordChannel.Stereo ? 2 : 1;
            Logger.d(TAG_RTC_AUDIO_MANAGER, "overwrite channel to " + channels);
        }

        // Before start() there is no module yet; start() reads the record format from the one it
        // creates.
        if (audioDeviceModule != null) {
            // After the module changes its input, recordFormat is re-read so that frame listeners
            // receive matching metadata.
            audioDeviceModule.setInputAudioParams(sampleRate, channels);
            updateRecordFormat();
        }
    }

    /**
     * Returns null before the first start(); after stop() it still returns the released module
     * until the next start() replaces it.
     */
    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getRecordFormat() {
        return recordFormat;
    }

    /**
     * Restores what start() saved and stops SCO without releasing the module or the receiver.
     * State is left at STARTED, so updateAudioDeviceState will not restart SCO until something
     * promotes it to RUNNING again.
     */
    public void resetState() {
        Logger.i(TAG_RTC_AUDIO_MANAGER, "resetState");
        state = AudioState.STARTED;
        applySpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        bluetoothManager.stopScoAudio();
    }

    public synchronized void stop() {
        Logger.i(TAG_RTC_AUDIO_MANAGER, "AudioManager stop");
        // Only a STARTED or RUNNING manager can stop; a second stop() logs and returns because
        // state is then UNINITIALIZED.
        if (state != AudioState.RUNNING && state != AudioState.STARTED) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }

        // resetState() sets STARTED, so it runs before the state is cleared.
        resetState();
        // Cleared before the receiver and bluetooth are torn down, so any updateAudioDeviceState
        // waiting on this object's monitor returns at its UNINITIALIZED check.
        state = AudioState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);

        bluetoothManager.stop();

        // Remove callback and release audio device module
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        // The field keeps the released module; start() replaces it with a new one.
        audioDeviceModule.release();

        // The dummy track and its handler thread may still be running if SCO stayed on, so they
        // are released here too.
        releaseDummyAudioTrack();
        microphoneSourceCallback = null;
        audioSourceCallback = null;

        Logger.i(TAG_RTC_AUDIO_MANAGER, "AudioManager stopped");
    }

    /**
     * Rebuilds the available set, then picks one device. Priority: forced speaker, then a
     * connected bluetooth headset, then a wired headset, then forced earpiece, then
     * defaultAudioDevice.
     */
    public synchronized void updateAudioDeviceState() {
        Logger.w(TAG_RTC_AUDIO_MANAGER, "updateAudioDeviceState()");
        if (state == AudioState.UNINITIALIZED) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "RTCAudioManager is already stopped!");
            return;
        }

        // Refresh the bluetooth device when the headset is unavailable or sco is disconnecting.
        if (bluetoothManager.getState() == BluetoothState.HEADSET_UNAVAILABLE
                || bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING) {
            // A missing headset or a disconnecting SCO link makes the bluetooth manager re-query
            // its device first, so the state checks below see fresh values.
            bluetoothManager.updateDevice();
        }
        Logger.i(TAG_RTC_AUDIO_MANAGER, "Bluetooth state : " + bluetoothManager.getState());

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // Check for connected audio devices
        if (bluetoothManager.getState() == BluetoothState.SCO_CONNECTED
                || bluetoothManager.getState() == BluetoothState.SCO_CONNECTING
                || bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }
        // 如果强制打开扬声器，就算外接耳机，也要使用扬声器。
        if (wiredHeadsetConnected) {
            // With a wired headset the earpiece is not offered, and the speaker is offered only
            // when forced (forcedRoute 1), which keeps the forced-speaker route valid for
            // applyAudioDevice's assertion.
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            if (forcedRoute == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            // Without a headset the speaker is always offered; the earpiece is offered only on
            // devices that report telephony.
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        availableDevices = newAudioDevices;

        // Start sco audio if a bluetooth headset is available.
        if (state == AudioState.RUNNING && forcedRoute != 1) {
            // Only when RUNNING and not forced to the speaker: a transitional SCO state is stopped
            // and the device re-queried; an available headset triggers startScoAudio.
            boolean scoAvailable = bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE;
            boolean scoChanging = (bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING)
                    || (bluetoothManager.getState() == BluetoothState.SCO_CONNECTING);

            if (scoChanging) {
                bluetoothManager.stopScoAudio();
                bluetoothManager.updateDevice();
            } else if (scoAvailable) {
                if (bluetoothManager.startScoAudio()) {
                    // On success no device is applied here; onScoStateChanged(true) routes to
                    // bluetooth once the link is up.
                    return;
                }

                Logger.d(TAG_RTC_AUDIO_MANAGER, "startScoAudio failed");
                // A failed SCO start removes BLUETOOTH so it is not treated as available, and
                // selection below continues.
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
            }
        } else {
            Logger.d(TAG_RTC_AUDIO_MANAGER, "Audio manager state : " + state + " ForceToSpeakerphone : " + (forcedRoute == 1));
        }

        // Update selected audio device.
        QNAudioDevice newAudioDevice = defaultAudioDevice;
        // Example: with a wired headset plugged, no bluetooth and forcedRoute -1, the result is
        // WIRED_HEADSET; the same case with forcedRoute 1 gives SPEAKER_PHONE; with nothing
        // plugged and forcedRoute -1, defaultAudioDevice is used.
        if (forcedRoute == 1) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "use audio route to speakerphone.");
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else if (bluetoothManager.isHeadsetConnected()) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "has bluetooth connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else if (forcedRoute == 0) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "use audio route to earpiece.");
            newAudioDevice = QNAudioDevice.EARPIECE;
        } else {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "use default audio output.");
        }

        applyAudioDevice(newAudioDevice);
        Logger.i(TAG_RTC_AUDIO_MANAGER, "update QNAudioDevice state done");
    }

    /**
     * Takes only the initial scene and default route from the setting. The headset receiver is
     * created here but registered only in start().
     */
    private RtcAudioManager(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        this.context = context;
        this.sdkConfig = config;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // make qnRtcSetting effected
        audioScene = setting.getAudioScene();
        // bluetooth
        bluetoothManager = BluetoothManager.create(context, new BluetoothEventHandler());
        setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());

        wiredHeadsetReceiver = new WiredHeadsetReceiver();

        state = AudioState.INITIALIZED;
        Logger.d(TAG_RTC_AUDIO_MANAGER, "Default QNAudioDevice: " + defaultAudioDevice + " AudioScene: " + audioScene.name());
    }

    /**
     * Has no effect before start(), because the error callback is created together with the
     * module.
     */
    public void setEventListener(QNMicrophoneEventListener eventListener) {
        if (microphoneErrorCallback != null) {
            microphoneErrorCallback.setEventListener(eventListener);
        }
    }

    /**
     * Gain reaches only the current microphone callback. Each start() creates a fresh one with
     * scale 1.0, so gain and microphone listeners must be set again after every start().
     */
    public void setMicrophoneGain(double gain) {
        synchronized (recordLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.setVolumeScale(gain);
            }
        }
    }

    /**
     * Holds recordLock, the same lock the capture callback holds while iterating, so the list
     * never changes during a frame.
     */
    public void addMicrophoneFrameListener(QNAudioFrameListener listener) {
        synchronized (recordLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.addListener(listener);
            }
        }
    }

    public void removeMicrophoneFrameListener(QNAudioFrameListener listener) {
        synchronized (recordLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.removeListener(listener);
            }
        }
    }

    /**
     * These capture and playback listener methods lock inside the callback objects, and they do
     * nothing before start(), when no callback exists yet.
     */
    public void addAudioFrameListener(QNAudioFrameListener listener) {
        if (audioSourceCallback != null) {
            audioSourceCallback.addListener(listener);
        }
    }

    public void removeAudioFrameListener(QNAudioFrameListener listener) {
        if (audioSourceCallback != null) {
            audioSourceCallback.removeListener(listener);
        }
    }

    public void addPlaybackFrameListener(QNAudioFrameListener listener) {
        if (playDataCallback != null) {
            playDataCallback.addListener(listener);
        }
    }

    public void removePlaybackFrameListener(QNAudioFrameListener listener) {
        if (playDataCallback != null) {
            playDataCallback.removeListener(listener);
        }
    }

    /**
     * Requires start() to have run, because it uses the module directly.
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setAudioDeviceListener(AudioDeviceListener audioDeviceListener) {
        this.audioDeviceListener = audioDeviceListener;
    }

    /**
     * Last level computed by the microphone callback for the newest frame, or 0 when no callback
     * exists.
     */
    public float getMicrophoneVolume() {
        return (microphoneSourceCallback != null) ? (float) microphoneSourceCallback.getVolume() : 0;
    }

    /**
     * The device must already be in availableDevices, which AppUtils.assertTrue checks. Speaker on
     * or off is reapplied on every call, but the platform event and the listener fire only when
     * the device differs from activeDevice; for bluetooth the event text also carries the device
     * name.
     */
    private void applyAudioDevice(QNAudioDevice device) {
        Logger.d(TAG_RTC_AUDIO_MANAGER, "setAudioDeviceInternal(device=" + device + ")");
        AppUtils.assertTrue(availableDevices.contains(device));
        if (device == QNAudioDevice.NONE) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Invalid audio device selection");
            return;
        }

        applySpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);
        // 只要 audio device 变化了，就要通知
        if (activeDevice != device) {
            activeDevice = device;
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.MICROPHONE, activeDevice.name() + (activeDevice == QNAudioDevice.BLUETOOTH ? ":" + bluetoothManager.getDeviceName() : ""))
            );
            if (audioDeviceListener != null) {
                audioDeviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    /**
     * Compares first so that the system setter runs only on an actual change.
     */
    private void applySpeakerphone(boolean speakerphoneOn) {
        if (audioManager.isSpeakerphoneOn() != speakerphoneOn) {
            audioManager.setSpeakerphoneOn(speakerphoneOn);
        }
    }

    /**
     * getAudioFormat() is multiplied by 8, so it is treated as bytes per sample. Example: a stereo
     * 48000 Hz module reporting 2 yields arguments (2, 48000, 16).
     */
    private void updateRecordFormat() {
        recordFormat = new QNAudioFormat(
                audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8);
        Logger.d(TAG_RTC_AUDIO_MANAGER, "reset audio record format : " + recordFormat.toString());
    }

    /**
     * Leaving communication mode is skipped while SCO is on, and entering it is skipped while a
     * wired headset is plugged. Otherwise the system mode and the module's flag are set together
     * and a platform event records the scene and mode.
     */
    private void updateAudioMode(boolean isCommunication) {
        if (!isCommunication && audioManager.isBluetoothScoOn()) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "BluetoothSco is connected, there is no need to change audio mode");
            return;
        }

        if (isCommunication && wiredHeadsetConnected) {
            Logger.w(TAG_RTC_AUDIO_MANAGER, "Wired headset is plugged in, there is no need to change audio mode");
            return;
        }

        Logger.d(TAG_RTC_AUDIO_MANAGER, "updateAudioMode: communicationModeOn = " + isCommunication);
        audioManager.setMode(isCommunication ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(isCommunication);
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.AudioModeChanged,
                new PlatformEvent.EventAudioModeChanged(audioScene, isCommunication));
    }

    /**
     * Keeps a silent stream playing only while SCO is on, the API level is R or higher, and
     * neither record nor track is initialized. It writes zeroed buffers every 50 ms on its own
     * thread until the track stops or is released.
     */
    private void startDummyAudioTrack() {
        if (!audioManager.isBluetoothScoOn()) {
            // 现阶段只处理bluetooth逻辑
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // <= 10的版本没必要创建dummy track
            return;
        }

        if (recordInitialized || trackInitialized) {
            // record或者play已经创建，不再需要dummy track
            return;
        }

        Logger.d(TAG_RTC_AUDIO_MANAGER, "Create dummy AudioTrack");
        // Mirrors the capture format, so recordFormat must already be set by start().
        final int sampleRate = recordFormat.getSampleRate();
        final int channelCount = recordFormat.getChannels();
        final int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // An existing track is reused; only play() is called again.
        if (dummyAudioTrack == null) {
            dummyAudioTrack = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channelConfig).build(),
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

        dummyAudioTrack.play();
        // The handler thread is created once and reused across restarts until
        // releaseDummyAudioTrack quits its looper.
        if (dummyHandler == null) {
            HandlerThread handlerThread = new HandlerThread("DummyAudioTrack");
            handlerThread.start();
            dummyHandler = new Handler(handlerThread.getLooper());
        }
        dummyHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends once releaseDummyAudioTrack nulls the field or the track stops
                // playing; each pass otherwise reposts itself.
                if (dummyAudioTrack == null) {
                    return;
                }

                if (dummyAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    Logger.i(TAG_RTC_AUDIO_MANAGER, "Dummy AudioTrack is not playing");
                    return;
                }

                // Zero-filled, so the stream plays silence: one minimum-size buffer per 50 ms
                // pass.
                byte[] audioData = new byte[bufferSize];
                dummyAudioTrack.write(audioData, 0, audioData.length);
                dummyHandler.postDelayed(this, 50);
            }
        });
    }

    /**
     * Stops and releases the track, then quits the handler's looper, ending its thread. The
     * handler is torn down only when a track existed.
     */
    private void releaseDummyAudioTrack() {
        if (dummyAudioTrack != null) {
            Logger.d(TAG_RTC_AUDIO_MANAGER, "Release dummy AudioTrack");
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }
            dummyAudioTrack.release();
            dummyAudioTrack = null;
            if (dummyHandler != null) {
                dummyHandler.getLooper().quit();
                dummyHandler = null;
            }
        }
    }

    /**
     * Only changes the fallback that updateAudioDeviceState uses; it does not reroute on its own.
     */
    public void setDefaultAudioRouteToSpeakerphone(boolean isDefaultSpeakerphoneOn) {
        defaultAudioDevice = isDefaultSpeakerphoneOn ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    //related api -- [begin]
    public void setSpeakerphoneOn(boolean on) {
        // Sets a lasting override: true gives forcedRoute 1 and false gives 0. Turning the speaker
        // on while SCO is on only stops SCO, leaving rerouting to onScoStateChanged(false), which
        // calls updateAudioDeviceState; every other case reroutes at once.
        Logger.d(TAG_RTC_AUDIO_MANAGER, "setSpeakerphoneOn " + on);

        forcedRoute = on ? 1 : 0;

        if (on && audioManager.isBluetoothScoOn()) {
            bluetoothManager.stopScoAudio();
        } else {
            updateAudioDeviceState();
        }
    }

    /**
     * Compares first so that the system setter runs only on an actual change.
     */
    private void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * Telephony support is used as the test for whether an earpiece is present.
     */
    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @SuppressLint("InlinedApi")
    private boolean hasWiredHeadset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logger.i(TAG_RTC_AUDIO_MANAGER, "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logger.i(TAG_RTC_AUDIO_MANAGER, "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    private void registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        context.unregisterReceiver(broadcastReceiver);
    }
    //related api -- [end]

    private class BluetoothEventHandler implements BluetoothManager.BluetoothStateListener {

        @Override
        public void onHeadsetServiceChanged(boolean enabled) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onServiceConnectStateChanged : " + enabled);
            updateAudioDeviceState();
        }

        @Override
        public void onHeadsetConnectionChanged(boolean isConnected) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onBluetoothHeadsetConnectStateChanged : " + isConnected);
            updateAudioDeviceState();
        }

        @Override
        public void onScoStateChanged(boolean isOn) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onScoAudioConnectStateChanged : " + isOn);
            if (isOn) {
                updateAudioMode(true);
                startDummyAudioTrack();
                // Added before applyAudioDevice, whose assertion requires the device to be in the
                // set.
                availableDevices.add(QNAudioDevice.BLUETOOTH);
                if (QNAudioDevice.BLUETOOTH != activeDevice) {
                    applyAudioDevice(QNAudioDevice.BLUETOOTH);
                }
            } else { // turn off bluetooth
                // audio mode should always be MODE.NORMAL or MODE.INCOMMUNICATION
                // so just update according to scene
                setAudioScene(audioScene);
                releaseDummyAudioTrack();
                updateAudioDeviceState();
            }
        }
    }

    /**
     * Mirrors TrackEventListener. In the DEFAULT scene, whichever of record and track initializes
     * second switches to communication mode, and whichever is released first switches back to
     * normal. Init drops the silent track; release may start it again.
     */
    private class RecordEventListener implements JavaAudioDeviceModule.AudioRecordEventListener {
        @Override
        public void onWebRtcAudioRecordInitDone() {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onWebRtcAudioRecordInitDone");
            recordInitialized = true;
            if (audioScene == QNAudioScene.DEFAULT && trackInitialized) {
                updateAudioMode(true);
            }

            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onWebRtcAudioRecordReleased");
            recordInitialized = false;
            if (audioScene == QNAudioScene.DEFAULT && trackInitialized) {
                updateAudioMode(false);
            }

            startDummyAudioTrack();
        }
    }

    private class TrackEventListener implements JavaAudioDeviceModule.AudioTrackEventListener {
        @Override
        public void onWebRtcAudioTrackInitDone() {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onWebRtcAudioTrackInitDone");
            // Set before the mode check so that a record init that arrives later sees both flags
            // true.
            trackInitialized = true;
            if (audioScene == QNAudioScene.DEFAULT && recordInitialized) {
                updateAudioMode(true);
            }

            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "onWebRtcAudioTrackReleased");
            // Cleared before startDummyAudioTrack, which refuses to create a track while either
            // flag is true.
            trackInitialized = false;
            if (audioScene == QNAudioScene.DEFAULT && recordInitialized) {
                updateAudioMode(false);
            }

            startDummyAudioTrack();
        }
    }

    /**
     * Record errors go both to the optional app listener and to the native layer: init errors with
     * 23006, start and runtime errors with 23007.
     */
    private class MicrophoneErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        private QNMicrophoneEventListener eventListener;

        public void setEventListener(QNMicrophoneEventListener eventListener) {
            this.eventListener = eventListener;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio record init error : " + errorMessage);
            if (eventListener != null) {
                eventListener.onError(23006, errorMessage);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23006, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                                                  String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (eventListener != null) {
                eventListener.onError(23007, errorMessage);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23007, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio record error : " + errorMessage);
            if (eventListener != null) {
                eventListener.onError(23007, errorMessage);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23007, errorMessage));
        }
    }

    /**
     * Track errors go only to the native layer: 23008 for init, 23009 for start and runtime
     * errors.
     */
    private class TrackErrorCallback implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio track init error : " + errorMessage);
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23008, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode,
                                                 String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23009, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Logger.e(TAG_RTC_AUDIO_MANAGER, "Audio track error : " + errorMessage);
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23009, errorMessage));
        }
    }

    /**
     * Reads the intent's state extra, where 1 means plugged, and acts only on a change. Routing
     * runs first; then plugging in forces normal mode, and unplugging re-applies the stored scene.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG_RTC_AUDIO_MANAGER, "WiredHeadsetReceiver - onReceive()");
            boolean isHeadsetPlugIn = intent.getIntExtra("state", 0) == 1;
            if (wiredHeadsetConnected != isHeadsetPlugIn) {
                wiredHeadsetConnected = isHeadsetPlugIn;
                // Update headset state
                updateAudioDeviceState();
                if (wiredHeadsetConnected) {
                    updateAudioMode(false);
                } else {
                    setAudioScene(audioScene);
                }
            }
        }
    }

    /**
     * Fans playback frames out to listeners under playLock, rewinding after each listener so every
     * listener reads from position 0.
     */
    private class PlaybackDataCallback implements JavaAudioDeviceModule.AudioDataCallback {

        private final List<QNAudioFrameListener> listeners = new ArrayList<>();

        void addListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                listeners.add(listener);
            }
        }

        void removeListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int numberOfChannels, long timestamp) {
            synchronized (playLock) {
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(buffer, size, bitsPerSample, sampleRate, numberOfChannels);
                    buffer.rewind();
                }
            }
        }
    }

    /**
     * Per frame: apply gain, fan out to listeners, measure the level on the gained samples, then
     * notify the volume callback; all of it runs under recordLock.
     */
    private class MicrophoneSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {

        /**
         * Not locked here; the manager's add and remove methods take recordLock before calling in.
         */
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
        private QNTrack track;
        private QNAudioVolumeCallback volumeCallback;
        /**
         * Values from 0.99 to 1.00 are treated as unity and skip PcmVolume. Example: 1.0 passes
         * frames untouched, while 0.5 or 1.2 scales them.
         */
        private double volumeScale = 1.0;
        /**
         * volatile because getMicrophoneVolume reads it outside recordLock.
         */
        private volatile double volume = 1.0;

        void addListener(QNAudioFrameListener listener) {
            frameListeners.add(listener);
        }

        void removeListener(QNAudioFrameListener listener) {
            frameListeners.remove(listener);
        }

        void setVolumeScale(double volumeScale) {
            this.volumeScale = volumeScale;
        }

        double getVolume() {
            return volume;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int size, long timestamp) {
            synchronized (recordLock) {
                // Rewound first so the gain step and the listeners start at position 0 regardless
                // of where the producer left it.
                buffer.rewind();
                if (volumeScale < 0.99f || volumeScale > 1.00) {
                    PcmVolume.applyGain(buffer, size, volumeScale);
                    buffer.rewind();
                }

                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(buffer, size, recordFormat.getBitsPerSample(), recordFormat.getSampleRate(), recordFormat.getChannels());
                    buffer.rewind();
                }
                // Copies the frame into a new array for the native level meter; size is treated as
                // a byte count.
                byte[] bytes = new byte[size];
                buffer.get(bytes, 0, size);
                volume = QNRTCNative.getVolumeLevel(bytes, size);

                // Rewound again so the buffer is returned at position 0 after the copy advanced
                // it.
                buffer.rewind();
                if (volumeCallback != null) {
                    volumeCallback.onVolumeChanged(track, volume);
                }
            }
        }
    }

    /**
     * Same fan-out as the microphone callback but without gain or metering, registered through
     * setAudioSourceCallback; it shares recordLock for both iteration and list changes.
     */
    private class AudioSourceFrameCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        void addListener(QNAudioFrameListener listener) {
            synchronized (recordLock) {
                frameListeners.add(listener);
            }
        }

        void removeListener(QNAudioFrameListener listener) {
            synchronized (recordLock) {
                frameListeners.remove(listener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int size, long timestamp) {
            synchronized (recordLock) {
                buffer.rewind();
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(buffer, size, recordFormat.getBitsPerSample(), recordFormat.getSampleRate(), recordFormat.getChannels());
                    buffer.rewind();
                }
            }
        }
    }
}
