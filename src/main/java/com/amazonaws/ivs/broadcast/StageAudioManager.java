/*
 * Holds the audio configuration for stages and applies it to the system and to native code. A
 * Source, ContentType and Usage triple is pushed to native code through setParametersImpl, and it
 * can only be changed while no Stage or DeviceDiscovery is registered. A weak registry of those
 * objects gets a new audio session id when its first live entry is added, and it is torn down when
 * the last entry leaves. Publishing microphones, bluetooth SCO events and stage joins switch the
 * AudioManager mode between normal and in-communication; each change posts a delayed restart that
 * tells every Stage whether to use voice communication. Once initStageAudio has run, output goes
 * to the built-in speaker unless headphones or bluetooth outputs are present, and device add and
 * remove callbacks re-check this routing.
 */
package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * StageAudioManager class is responsible for audio configuration within the Real-Time Streaming SDKs.
 * <p>
 * To change the audio preset used by the SDK, call
 * {@link StageAudioManager#setPreset}.
 */
@RequiresApi(Build.VERSION_CODES.P)
public class StageAudioManager {
    static {
        // Runs once when the class is initialized, before any instance exists; this is required
        // because the constructor reaches the native setParametersImpl through setPreset.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Milliseconds between a mode change in setMode and the run of mDelayedRestartStream. A second
     * mode change inside this window cancels the pending run and starts a new wait, so only the
     * last mode is pushed to stages.
     */
    private static final int RESTART_STREAM_DELAY_MS = 2000;

    /**
     * Audio source preset specifies the technique used to process the audio signal before it is encoded.
     */
    public enum Source {
        /**
         * Uses the device's default audio preferences.
         */
        GENERIC(0),
        /**
         * Performs audio recording optimized for voice recognition.
         */
        VOICE_RECOGNITION(1),
        /**
         * Performs audio recording optimized for voice communication.
         */
        VOICE_COMMUNICATION(2),
        /**
         * Performs audio recording optimized for music.
         */
        VOICE_PERFORMANCE(3),
        /**
         * Performs unprocessed audio recording.
         */
        UNPROCESSED(4);

        /**
         * Integer handed to native code as the first argument of setParametersImpl; native code
         * sees only this number, so renumbering a constant changes what it receives.
         */
        final int value;

        Source(int value) {
            this.value = value;
        }
    }

    /**
     * Audio content type preset describes the type of content being played.
     */
    public enum ContentType {
        /**
         * Content that has both music and voice.
         */
        MOVIE(0),
        /**
         * Music content.
         */
        MUSIC(1),
        /**
         * Speech content.
         */
        SPEECH(2);

        /**
         * Integer handed to native code as the second argument of setParametersImpl.
         */
        final int value;

        ContentType(int value) {
            this.value = value;
        }
    }

    /**
     * Usage preset specifies what type of application it is.
     */
    public enum Usage {
        /**
         * Audio for games.
         */
        GAME(0),
        /**
         * Audio for media playback.
         */
        MEDIA(1),
        /**
         * Audio for calls; the audio mode is set to MODE_IN_COMMUNICATION when joining a stage.
         */
        VOICE_COMMUNICATION(2);

        /**
         * Integer handed to native code as the third argument of setParametersImpl. In Java,
         * VOICE_COMMUNICATION also selects the join and leave mode path and disables the
         * publish-stream mode logic.
         */
        final int value;

        Usage(int value) {
            this.value = value;
        }
    }

    /**
     * Represents useful combinations of {@link Source}, {@link ContentType} and {@link Usage}
     * for specific use cases. These are the available presets.
     */
    public enum UseCasePreset {
        /**
         * Voice performance source, music content and media usage.
         */
        STUDIO(Source.VOICE_PERFORMANCE, ContentType.MUSIC, Usage.MEDIA),
        /**
         * For clients that only consume the stage. Generic source, music content and media usage.
         */
        SUBSCRIBE_ONLY(Source.GENERIC, ContentType.MUSIC, Usage.MEDIA),
        /**
         * Voice communication source, speech content and voice communication usage. This is the default preset.
         */
        VIDEO_CHAT(Source.VOICE_COMMUNICATION, ContentType.SPEECH, Usage.VOICE_COMMUNICATION);

        /**
         * setPreset copies these three fields into the manager. The constructor applies
         * VIDEO_CHAT, so that preset is in effect until it is changed.
         */
        final Source source;
        final ContentType contentType;
        final Usage usage;

        UseCasePreset(Source source, ContentType contentType, Usage usage) {
            this.source = source;
            this.contentType = contentType;
            this.usage = usage;
        }
    }

    // Singleton instance.
    @SuppressLint("StaticFieldLeak") // context
    private static StageAudioManager gInstance = null;

    /**
     * Always the application context, because getInstance passes context.getApplicationContext();
     * the static singleton holds it for the life of the process.
     */
    private final Context mContext;
    private final AudioManager mAudioManager;

    /**
     * Registered with Bluetooth whenever a non-video device is registered for publishing under a
     * usage other than VOICE_COMMUNICATION. Its handlers make the requested mode follow the SCO
     * link.
     */
    private final Bluetooth.BluetoothScoConnectedCallback mBluetoothScoCallback;

    // Listen to audio devices added or removed
    private final AudioDeviceCallback mDeviceCallback;

    // Listen to when an app start recording and check AudioRecordingConfiguration
    private final AudioManager.AudioRecordingCallback mRecordingCallback;

    // Listen to when an app start playing audio to check AudioAttributes.
    private final AudioManager.AudioPlaybackCallback mPlaybackCallback;

    /**
     * The mode and communication-device listeners exist only on S and later, and they only log.
     */
    private final AudioManager.OnModeChangedListener mModeListener;
    private final AudioManager.OnCommunicationDeviceChangedListener mCommunicationDeviceListener;

    /**
     * True between registerCallbacks and deregisterCallbacks. The device add and remove handlers
     * return early while it is false, and it makes a repeated register or deregister call return
     * without acting.
     */
    private boolean mCallbacksRegistered;

    /**
     * Bluetooth microphones (BLE headset or SCO) seen added minus those seen removed. It is
     * updated only while callbacks are registered and the usage is not VOICE_COMMUNICATION.
     * Example: one SCO headset is added, so the count becomes 1, and registering the default mic
     * then sets MODE_IN_COMMUNICATION.
     */
    private int mBluetoothMicrophoneCount = 0;

    // Last audio mode requested through setMode.
    private int mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;

    /**
     * setMode cancels and re-posts this runnable on every change. It reads the requested mode when
     * it runs, not when it was posted, so only the mode left standing after the delay reaches the
     * stages.
     */
    private Runnable mDelayedRestartStream;

    /**
     * Main-looper handler: the device, recording and playback callbacks are delivered on it,
     * initAudioImpl runs on it, and the delayed restart runs on it.
     */
    private final Handler mMainHandler;

    // Track any Stage or DeviceDiscovery objects that are alive. This guards usages of StageAudioManager that may affect those live
    // instances.
    private final List<WeakReference<Object>> mRegisteredStageObjects;
    // Stores the registered published audio devices and is used to decide which audio mode to use.
    private final Map<String, Device.Descriptor> mRegisteredPublishAudioStreams;
    /**
     * Guards every read and change of mRegisteredStageObjects: registration, deregistration, the
     * configuration check and the voice-communication broadcast.
     */
    private final Object mRegisterLock;

    // Reset to `false` when the last Stage or DeviceDiscovery is deregistered.
    private final AtomicBoolean mInitAudioDone;

    /**
     * Set together by setPreset or setConfiguration, and non-null from the end of construction on.
     * mUsage also chooses which mode-switching path applies.
     */
    private Source mSource;
    private ContentType mContentType;
    private Usage mUsage;
    /**
     * Id of the built-in speaker that applyAutoSpeakerphone last set as communication device on S
     * and later; 0 means this class has not set one, or cleared it.
     */
    private int mCurrentSpeakerDeviceId;
    /**
     * Before S, records whether this class turned speakerphone on, so it is turned off only when
     * it was turned on here.
     */
    private boolean mSetSpeakerDevice = false;

    /**
     * Device id mapped to device type, as seen by the last applyAutoSpeakerphone pass. The add and
     * remove handlers compare events against it so routing is re-run only for relevant changes.
     */
    private final SparseIntArray knownDevices = new SparseIntArray();

    /**
     * Only getInstance calls this constructor. The listeners are created here but are registered
     * only later, by registerCallbacks. setPreset comes last because its registry check needs
     * mRegisterLock and mRegisteredStageObjects; the list is still empty then, so the check cannot
     * throw.
     */
    private StageAudioManager(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        assert mAudioManager != null;

        // -- Initialize callbacks used to listen to AudioManager changes.
        mDeviceCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                // Forwards to a member method so that the handling sees mCallbacksRegistered and
                // the routing state.
                onAudioDevicesAddedImpl(addedDevices);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                onAudioDevicesRemovedImpl(removedDevices);
            }
        };

        // Logs the capture device of each active recording configuration; it changes no state.
        mRecordingCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                super.onRecordingConfigChanged(configs);

                for (AudioRecordingConfiguration config : configs) {
                    AudioDeviceInfo device = config.getAudioDevice();

                    String deviceString;
                    if (device == null) {
                        deviceString = " device null";
                    } else {
                        deviceString = ", device =" + device.getProductName() + " with type=" + device.getType();
                    }
                    Logging.i("StageAudioManager: onRecordingConfigChanged " + deviceString);
                }
            }
        };

        // Logs the attributes of each active playback configuration; it changes no state.
        mPlaybackCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null : new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                super.onPlaybackConfigChanged(configs);

                for (AudioPlaybackConfiguration config : configs) {
                    AudioAttributes attributes = config.getAudioAttributes();
                    // getAudioDeviceInfo exists only from S onward, hence the two logging
                    // branches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AudioDeviceInfo device = config.getAudioDeviceInfo();

                        String deviceString;
                        if (device == null) {
                            deviceString = ", device null";
                        } else {
                            deviceString = ", device= " + device.getProductName() + ", type=" + device.getType();
                        }
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + attributes.toString() + deviceString);

                    } else {
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + attributes.toString());
                    }
                }
            }
        };

        mModeListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? null : new AudioManager.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                Logging.i("StageAudioManager: audio mode changed to " + mode);
            }
        };

        // The device is null when no communication device is selected, so the log handles that
        // case.
        mCommunicationDeviceListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? null : new AudioManager.OnCommunicationDeviceChangedListener() {
            @Override
            public void onCommunicationDeviceChanged(@Nullable AudioDeviceInfo device) {
                String deviceString;
                if (device == null) {
                    deviceString = " device null ";
                } else {
                    deviceString = " device " + device.getProductName() + "with type=" + device.getType();
                }
                Logging.i("StageAudioManager: communication device changed to " + deviceString);
            }
        };

        // Member variable created in constructor to post the restart.
        mDelayedRestartStream = new Runnable() {
            @Override
            public void run() {
                Logging.i("StageAudioManager: restart stream after 2 seconds");
                // MODE_IN_COMMUNICATION turns voice communication on for each registered Stage;
                // any other requested mode turns it off.
                shouldUseVoiceCommunicationForAudioPlayback(mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION);
            }
        };

        // Makes the requested mode follow the SCO link. On S and later it only calls setMode,
        // which schedules the delayed restart. Before S it also pushes the flag to stages at once,
        // and the delayed run repeats it 2000 ms later.
        mBluetoothScoCallback = new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                // setMode would also skip an equal mode, but this return also skips the direct
                // pre-S push to stages.
                if (mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
                    Logging.i("StageAudioManager: MODE_IN_COMMUNICATION already when bluetooth SCO connected");
                    return;
                }

                Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION since bluetooth SCO connected");
                setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(true);
                }
            }

            @Override
            public void onBluetoothScoDisconnected() {
                // Same guard for disconnection: if no communication mode was requested, neither
                // the mode nor the stages are touched.
                if (mCurrentRequestedAudioMode == AudioManager.MODE_NORMAL) {
                    Logging.i("StageAudioManager: MODE_NORMAL already when bluetooth SCO disconnected");
                    return;
                }
                Logging.i("StageAudioManager: Setting MODE_NORMAL since bluetooth SCO disconnected");
                setMode(AudioManager.MODE_NORMAL);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(false);
                }
            }
        };

        // -- Initialize additional internal data structures.
        mMainHandler = new Handler(Looper.getMainLooper());
        // Weak references, so the registry does not keep a Stage or DeviceDiscovery alive;
        // collected entries are pruned whenever the list is scanned under the lock.
        mRegisteredStageObjects = new ArrayList<>();
        // Keyed by device urn; putIfAbsent keeps the first descriptor registered for a urn.
        mRegisteredPublishAudioStreams = new HashMap<>();
        mRegisterLock = new Object();
        mSetSpeakerDevice = false;
        mInitAudioDone = new AtomicBoolean(false);

        // The result is only logged. Construction and all later AudioManager calls go ahead even
        // when the permission is denied.
        int checkResult = context.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, android.os.Process.myPid(), android.os.Process.myUid());
        if (checkResult == PackageManager.PERMISSION_DENIED) {
            Logging.e("Permission MODIFY_AUDIO_SETTINGS is not granted");
        }

        // Set the default preset which is Video Chat.
        setPreset(UseCasePreset.VIDEO_CHAT);
    }

    /**
     * Sets the audio configuration using a {@link UseCasePreset}.
     *
     * @param preset Preset for a use case.
     * @throws IllegalStateException if there are unreleased instances of Stage or DeviceDiscovery.
     */
    public void setPreset(@NonNull UseCasePreset preset) throws IllegalStateException {
        // The check runs before any field changes, so a rejected call leaves the previous
        // configuration and the native parameters intact.
        throwIfRegisteredStageObjects("Cannot change preset while there are unreleased instances of Stage or DeviceDiscovery");

        mSource = preset.source;
        mContentType = preset.contentType;
        mUsage = preset.usage;
        // Sends the new triple to native code right away.
        setParameters();
    }

    /**
     * Sets the audio configuration individually.
     *
     * @param source {@link Source}
     * @param contentType {@link ContentType}
     * @param usage {@link Usage}
     * @throws IllegalStateException if there are unreleased instances of Stage or DeviceDiscovery.
     */
    public void setConfiguration(@NonNull Source source, @NonNull ContentType contentType, @NonNull Usage usage) throws IllegalStateException {
        // The check runs before any field changes, so a rejected call leaves the previous
        // configuration intact.
        throwIfRegisteredStageObjects("Cannot change configuration while there are unreleased instances of Stage or DeviceDiscovery");

        mSource = source;
        mContentType = contentType;
        mUsage = usage;
        setParameters();
    }

    /**
     * Returns the current {@link Source}.
     *
     * @return {@link Source}
     */
    @NonNull
    public Source getSource() {
        return mSource;
    }

    /**
     * Returns the current {@link ContentType}.
     *
     * @return {@link ContentType}
     */
    @NonNull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Returns the current {@link Usage}.
     *
     * @return {@link Usage}
     */
    @NonNull
    public Usage getUsage() {
        return mUsage;
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. Later calls ignore their
     * context argument and return the existing instance.
     */
    public static synchronized StageAudioManager getInstance(@NonNull Context context) {
        if (gInstance == null) {
            gInstance = new StageAudioManager(context.getApplicationContext());
        }
        return gInstance;
    }

    /**
     * Changes the audio mode if different than the current mode.
     *
     * @param mode The new audio mode to be used.
     */
    private void setMode(int mode) {
        // Compares against the last mode requested here, not the mode the system reports, so a
        // mode set outside this class is not detected.
        if (mode == mCurrentRequestedAudioMode) {
            Logging.i("StageAudioManager: already requested mode=" + mode);
            return;
        }

        Logging.i("StageAudioManager: calling setMode=" + mode);
        mAudioManager.setMode(mode);
        mCurrentRequestedAudioMode = mode;

        // Restart the stream after a delay so it picks up the new mode.
        mMainHandler.removeCallbacks(mDelayedRestartStream);
        mMainHandler.postDelayed(mDelayedRestartStream, RESTART_STREAM_DELAY_MS);
    }

    private void onAudioDevicesAddedImpl(AudioDeviceInfo[] addedDevices) {
        Logging.i("StageAudioManager: onAudioDevicesAddedImpl");

        // Events before registerCallbacks or after deregisterCallbacks change neither the
        // bluetooth count nor the routing.
        if (!mCallbacksRegistered) {
            return;
        }

        // The bluetooth microphone count is kept only for usages other than VOICE_COMMUNICATION,
        // the only usages whose mode logic reads it.
        if (mUsage != Usage.VOICE_COMMUNICATION) {
            // Count the number of bluetooth microphones.
            for (AudioDeviceInfo device : addedDevices) {
                if (isBluetoothMicrophone(device.getType())) {
                    mBluetoothMicrophoneCount++;
                }
            }
        }

        boolean change = false;
        for (AudioDeviceInfo device : addedDevices) {
            int deviceId = device.getId();
            int deviceType = device.getType();
            // SparseIntArray.get returns -1 for an unknown id, so a new device, or a known id
            // reported with a different type, counts when its type is relevant. Example: a wired
            // headset with id 12 is absent, -1 differs from its type, and routing is re-run; a
            // newly reported built-in mic is ignored.
            if (knownDevices.get(deviceId, -1) != deviceType && isInterestingDeviceType(deviceType)) {
                change = true;
            }
        }
        if (change) {
            // applyAutoSpeakerphone also rebuilds knownDevices from a fresh device scan.
            applyAutoSpeakerphone();
        }
    }

    private void onAudioDevicesRemovedImpl(AudioDeviceInfo[] removedDevices) {
        Logging.i("StageAudioManager: onAudioDevicesRemovedImpl");

        if (!mCallbacksRegistered) {
            return;
        }

        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (AudioDeviceInfo device : removedDevices) {
                if (isBluetoothMicrophone(device.getType())) {
                    mBluetoothMicrophoneCount--;
                }
            }
        }

        boolean change = false;
        for (AudioDeviceInfo device : removedDevices) {
            int deviceId = device.getId();
            int deviceType = device.getType();
            // Only a relevant device that was present at the last routing pass triggers a re-run;
            // removing a device never seen is ignored.
            if (knownDevices.get(deviceId, -1) != -1 && isInterestingDeviceType(deviceType)) {
                change = true;
            }
        }
        if (change) {
            applyAutoSpeakerphone();
        }
    }

    /**
     * Headset, bluetooth, USB and BLE types: the device kinds whose arrival or removal can change
     * speaker routing.
     */
    private boolean isInterestingDeviceType(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return true;

            default:
                return false;
        }
    }

    /**
     * Under VOICE_COMMUNICATION usage, mode is handled by onJoinStarted and deregistration
     * instead. Otherwise: video devices are ignored; any other device registers the SCO callback;
     * only microphones that are bluetooth-positioned or default are tracked; a bluetooth mic sets
     * MODE_IN_COMMUNICATION, and a default mic does so only when at least one bluetooth mic has
     * been counted. Example: default mic with count 0 is tracked, but the mode stays as it was.
     */
    void registerPublishAudioDevice(@NonNull Device.Descriptor descriptor) {
        // If usage is VOICE_COMMUNICATION, the mode is not changed here.
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
        } else {
            if (descriptor.type == Device.Descriptor.DeviceType.CAMERA || descriptor.type == Device.Descriptor.DeviceType.USER_IMAGE
                    || descriptor.type == Device.Descriptor.DeviceType.SCREEN) {
                Logging.i("StageAudioManager: Not changing mode for video device: " + descriptor.urn);
            } else {
                // Registered for every non-video device, including non-microphones, so a later SCO
                // connection can still switch the mode.
                Bluetooth.registerBluetoothScoConnectedCallback(mBluetoothScoCallback);

                if (descriptor.type != Device.Descriptor.DeviceType.MICROPHONE) {
                    Logging.i("StageAudioManager: Not changing mode because not attaching mic");
                } else if (descriptor.position != Device.Descriptor.Position.BLUETOOTH && !descriptor.isDefault) {
                    Logging.i("StageAudioManager: Not changing mode because no bluetooth or default mic");
                } else {
                    // Track the published audio stream.
                    mRegisteredPublishAudioStreams.putIfAbsent(descriptor.urn, descriptor);

                    if (descriptor.isDefault && mBluetoothMicrophoneCount < 1) {
                        Logging.i("StageAudioManager: Not changing mode because default but no bluetooth mics");
                    } else {
                        Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION");
                        setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }
            }
        }
    }

    /**
     * Mirrors registration. Removing the last tracked stream sets MODE_NORMAL and removes the SCO
     * callback. Otherwise MODE_NORMAL is set only if no remaining stream is bluetooth-positioned
     * and no remaining default stream coexists with counted bluetooth mics. A descriptor never
     * tracked, such as a camera, still runs these checks. Example: remaining {default mic} with
     * count 0 gives MODE_NORMAL, and with count 1 the mode stays.
     */
    void deregisterPublishAudioStream(@NonNull Device.Descriptor descriptor) {
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            // If usage is VOICE_COMMUNICATION, the mode is not changed here.
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
        } else {
            mRegisteredPublishAudioStreams.remove(descriptor.urn);

            if (mRegisteredPublishAudioStreams.isEmpty()) {
                Logging.i("StageAudioManager: Setting MODE_NORMAL because not publishing audio.");
                setMode(AudioManager.MODE_NORMAL);
                Bluetooth.deregisterBluetoothScoConnectedCallback();
                return;
            }

            boolean shouldUseModeNormal = true;
            for (Device.Descriptor desc : mRegisteredPublishAudioStreams.values()) {
                // A remaining bluetooth stream keeps the current mode.
                if (desc.position == Device.Descriptor.Position.BLUETOOTH) {
                    shouldUseModeNormal = false;
                }

                // A remaining default stream keeps the current mode while bluetooth microphones are present.
                if (desc.isDefault && mBluetoothMicrophoneCount > 0) {
                    shouldUseModeNormal = false;
                }
            }

            if (!shouldUseModeNormal) {
                Logging.i("StageAudioManager: Shouldn't move to MODE_NORMAL");
            } else {
                Logging.i("StageAudioManager: Setting MODE_NORMAL");
                setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    void registerStageObject(@NonNull Stage stage) {
        // The overloads limit the registry to Stage and DeviceDiscovery; both share one
        // implementation.
        registerStageObjectImpl(stage);
    }

    void registerStageObject(@NonNull DeviceDiscovery discovery) {
        registerStageObjectImpl(discovery);
    }

    void deregisterStageObject(@NonNull Stage stage) {
        deregisterStageObjectImpl(stage);
    }

    void deregisterStageObject(@NonNull DeviceDiscovery discovery) {
        deregisterStageObjectImpl(discovery);
    }

    void onJoinStarted(@NonNull Stage stage) {
        // With VOICE_COMMUNICATION usage, switch to MODE_IN_COMMUNICATION when joining.
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION");
            // Sets the system mode directly rather than through setMode, so no equality check and
            // no delayed restart occur; the requested mode is still updated so later setMode calls
            // compare correctly.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mCurrentRequestedAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    void initStageAudio(@NonNull Stage stage) {
        // Fast path once initialization is done. If two threads both pass it, both post, but
        // initAudioImpl rechecks the flag on the main thread, so only the first post does the
        // work.
        if (mInitAudioDone.get()) {
            // Already initialized. Just return.
            return;
        }

        // Must not be called on the main thread, since it blocks until the main thread has run the initialization.
        assert Looper.myLooper() != Looper.getMainLooper();

        // Counted down only after initAudioImpl has run, so a normal return means callbacks are
        // registered and routing is applied. On interruption the method returns, and the
        // initialization may still be pending.
        CountDownLatch doneSignal = new CountDownLatch(1);
        mMainHandler.post(() -> {
            initAudioImpl();
            doneSignal.countDown();
        });

        try {
            // Wait for the main thread to finish the initialization.
            doneSignal.await();
        } catch (InterruptedException e) {
            // Ignored.
        }
    }

    /**
     * Runs on the main thread only. The flag is set after registration and routing, and its
     * recheck here makes duplicate posts harmless.
     */
    private void initAudioImpl() {
        if (mInitAudioDone.get()) {
            // Already initialized. Just return.
            return;
        }

        // Routing is applied after the device callback is registered, so later device changes
        // re-check it against the knownDevices built here.
        registerCallbacks();
        // Route output to the speaker unless headphones or bluetooth devices are present.
        applyAutoSpeakerphone();
        mInitAudioDone.set(true);
    }

    /**
     * Registers in a fixed order and returns at the first step unavailable on this SDK, so each
     * later step needs all earlier ones. Every callback uses the main handler or executor, so
     * events arrive on the main thread. The flag is set before registering, so a second call
     * returns at once.
     */
    private void registerCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (mCallbacksRegistered) {
            return;
        }
        mCallbacksRegistered = true;
        mAudioManager.registerAudioDeviceCallback(mDeviceCallback, mMainHandler);

        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        mAudioManager.registerAudioRecordingCallback(mRecordingCallback, mMainHandler);

        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mAudioManager.registerAudioPlaybackCallback(mPlaybackCallback, mMainHandler);

        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        mAudioManager.addOnModeChangedListener(mContext.getMainExecutor(), mModeListener);
        mAudioManager.addOnCommunicationDeviceChangedListener(mContext.getMainExecutor(), mCommunicationDeviceListener);
    }

    /**
     * Undoes registerCallbacks in the same order. Each IllegalArgumentException from an unregister
     * call is logged and not rethrown. The SCO callback removal at the end is reached only when
     * every earlier step ran, that is on S and later.
     */
    private void deregisterCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!mCallbacksRegistered) {
            return;
        }
        mCallbacksRegistered = false;

        try {
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
        } catch (IllegalArgumentException exception) {
            Logging.w("StageAudioManager: Already unregistered audio device callback");
        }

        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            mAudioManager.unregisterAudioRecordingCallback(mRecordingCallback);
        } catch (IllegalArgumentException exception) {
            Logging.w("StageAudioManager: Already unregistered audio recording callback");
        }

        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            mAudioManager.unregisterAudioPlaybackCallback(mPlaybackCallback);
        } catch (IllegalArgumentException exception) {
            Logging.w("StageAudioManager: Already unregistered audio playback callback");
        }

        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            mAudioManager.removeOnModeChangedListener(mModeListener);
        } catch (IllegalArgumentException exception) {
            Logging.w("StageAudioManager: Already removed mode changed listener");
        }
        try {
            mAudioManager.removeOnCommunicationDeviceChangedListener(mCommunicationDeviceListener);
        } catch (IllegalArgumentException exception) {
            Logging.w("StageAudioManager: Already removed communication device listener");
        }

        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    /**
     * On S and later, any bluetooth or headphone sink among the available communication devices
     * clears the speaker if this class set it; with none, the built-in speaker becomes the
     * communication device. Before S, the output devices decide whether speakerphone is on.
     * Example on S: only a built-in speaker and earpiece are present, so the speaker is set and
     * its id recorded.
     */
    private void applyAutoSpeakerphone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
            // knownDevices is rebuilt from this scan alone, so the add and remove handlers compare
            // events against the latest device set.
            knownDevices.clear();
            boolean hasBluetoothOrHeadphoneCommunicationDevice = false;
            AudioDeviceInfo communicationSpeakerDevice = null;
            for (AudioDeviceInfo device : devices) {
                knownDevices.put(device.getId(), device.getType());
                if (!device.isSink()) {
                    continue;
                }
                boolean bluetoothOut = isBluetoothOutput(device.getType());
                boolean wiredOut = isHeadphoneOutput(device.getType());
                if (bluetoothOut || wiredOut) {
                    hasBluetoothOrHeadphoneCommunicationDevice = true;
                }
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    communicationSpeakerDevice = device;
                }
            }

            if (hasBluetoothOrHeadphoneCommunicationDevice) {
                // If headphones connected, don't enable speaker
                if (mCurrentSpeakerDeviceId != 0) {
                    AudioDeviceInfo currentCommunicationDevice = mAudioManager.getCommunicationDevice();
                    if (currentCommunicationDevice != null && currentCommunicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        Logging.i("StageAudioManager: Clearing speaker communication device");
                        mAudioManager.clearCommunicationDevice();
                        mCurrentSpeakerDeviceId = 0;
                    }
                }
            } else if (communicationSpeakerDevice != null) {
                Logging.i("StageAudioManager: Setting speaker as communication device");
                // Skipped when this speaker id is already recorded. The id is stored only when
                // setCommunicationDevice returns true, so after a failure the next routing pass
                // tries again.
                if (mCurrentSpeakerDeviceId != communicationSpeakerDevice.getId())
                    if (mAudioManager.setCommunicationDevice(communicationSpeakerDevice)) {
                        mCurrentSpeakerDeviceId = communicationSpeakerDevice.getId();
                    } else {
                        Logging.e("StageAudioManager: Unable to enable set communication device to speaker");
                    }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before S there is no communication-device list, so every output device is scanned.
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            knownDevices.clear();
            boolean hasBluetoothOrHeadphoneCommunicationDevice = false;
            for (AudioDeviceInfo device : devices) {
                knownDevices.put(device.getId(), device.getType());
                if (!device.isSink()) {
                    continue;
                }
                boolean bluetoothOut = isBluetoothOutput(device.getType());
                boolean wiredOut = isHeadphoneOutput(device.getType());
                if (bluetoothOut || wiredOut) {
                    hasBluetoothOrHeadphoneCommunicationDevice = true;
                }
            }
            if (hasBluetoothOrHeadphoneCommunicationDevice) {
                // If headphones connected, don't enable speaker
                if (mSetSpeakerDevice) {
                    Logging.i("StageAudioManager: Setting speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);
                    mSetSpeakerDevice = false;
                }
            } else {
                Logging.i("StageAudioManager: Setting speakerphone on");
                // Recorded before the call, so a later headphone arrival turns speakerphone off
                // again. It is turned on at every pass that finds no headphone or bluetooth
                // output.
                mSetSpeakerDevice = true;
                // Select speaker as active device
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * One scan under the lock prunes collected references and detects the object by identity. Only
     * when the list holds exactly one live entry after adding does it generate a new audio session
     * id, and that id goes to native code with aec false. Example: Stage A was registered and
     * collected, then DeviceDiscovery B registers; A is pruned, the size is 1, and a new session
     * id is sent.
     */
    private void registerStageObjectImpl(@NonNull Object object) {
        Logging.i("StageAudioManager: registering: " + object);
        synchronized (mRegisterLock) {
            boolean alreadyRegistered = false;
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                WeakReference<Object> ref = iter.next();
                Object registeredObject = ref.get();
                if (registeredObject == null) {
                    iter.remove();
                } else {
                    // Identity comparison: an equal but distinct object is registered separately.
                    if (registeredObject == object) {
                        alreadyRegistered = true;
                    }
                }
            }
            if (alreadyRegistered) {
                return;
            }

            mRegisteredStageObjects.add(new WeakReference<>(object));
            if (mRegisteredStageObjects.size() == 1) {
                int sessionId = mAudioManager.generateAudioSessionId();
                boolean aec = false;
                setSessionIdImpl(sessionId, aec);
            }
        }
    }

    /**
     * Removes the object and any collected entries in one pass. An empty result tears down: under
     * VOICE_COMMUNICATION the mode returns to normal, the init flag is cleared so the next
     * initStageAudio registers callbacks again, and the callbacks are removed. Deregistering an
     * object never registered can still trigger this teardown if the list is empty.
     */
    private void deregisterStageObjectImpl(@NonNull Object object) {
        Logging.i("StageAudioManager: deregistering: " + object);
        synchronized (mRegisterLock) {
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                WeakReference<Object> ref = iter.next();
                Object registeredObject = ref.get();
                if (registeredObject == null) {
                    iter.remove();
                } else {
                    if (registeredObject == object) {
                        iter.remove();
                    }
                }
            }
            if (mRegisteredStageObjects.isEmpty()) {
                if (mUsage == Usage.VOICE_COMMUNICATION) {
                    Logging.i("StageAudioManager: Setting audio mode: MODE_NORMAL");
                    // The mode is set directly, so no delayed stream restart is posted. The requested
                    // mode is updated so that later setMode calls compare correctly.
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;
                }
                // Cleared together with callback removal under the lock, so the next
                // initStageAudio redoes the full setup.
                mInitAudioDone.set(false);
                deregisterCallbacks();
            }
        }
    }

    private void shouldUseVoiceCommunicationForAudioPlayback(boolean shouldUseVoiceCommunication) {
        // Only Stage instances receive the flag. DeviceDiscovery entries and collected references
        // are skipped. The list is read under the same lock that registration changes it under.
        synchronized (mRegisterLock) {
            // Entries are not pruned here; collected references and DeviceDiscovery objects are
            // skipped.
            for (WeakReference<Object> stageObject : mRegisteredStageObjects) {
                Object registeredObject = stageObject.get();
                if (registeredObject != null && registeredObject instanceof Stage) {
                    Logging.i("Stage: setVoiceCommunication=" + shouldUseVoiceCommunication);
                    ((Stage) registeredObject).setVoiceCommunication(shouldUseVoiceCommunication);
                }
            }
        }
    }

    /**
     * Prunes collected entries, then throws if any live object remains. The message lists each
     * live object by toString, for example "StageAudioManager: Cannot change preset ...: [a, b]".
     */
    private void throwIfRegisteredStageObjects(String message) throws IllegalStateException {
        synchronized (mRegisterLock) {
            // Remove any objects that have been collected by the GC so they aren't confused as existing objects.
            List<Object> existingObjects = new ArrayList<>();
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                WeakReference<Object> ref = iter.next();
                Object registeredObject = ref.get();
                if (registeredObject == null) {
                    iter.remove();
                } else {
                    existingObjects.add(registeredObject);
                }
            }
            if (existingObjects.isEmpty()) {
                return;
            }

            StringBuilder builder = new StringBuilder("StageAudioManager: ").append(message).append(": [");
            for (int i = 0; i < existingObjects.size(); i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                builder.append(existingObjects.get(i));
            }
            builder.append("]");
            throw new IllegalStateException(builder.toString());
        }
    }

    @SuppressLint({"InlinedApi"})
    private boolean isBluetoothOutput(int type) {
        // Bluetooth outputs for routing: BLE headset, BLE speaker, A2DP and SCO.
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    @SuppressLint({"InlinedApi"})
    private boolean isBluetoothMicrophone(int type) {
        // Only the bluetooth types that carry a microphone count toward mBluetoothMicrophoneCount;
        // A2DP and BLE speaker are excluded.
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    @SuppressLint({"InlinedApi"})
    private boolean isHeadphoneOutput(int type) {
        // Wired and USB outputs that keep audio off the speaker; a generic USB device counts as a
        // headphone here.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE;
    }

    private void setParameters() {
        // Sends each enum's value field, not its ordinal, to native code.
        setParametersImpl(mSource.value, mContentType.value, mUsage.value);
    }

    private native void setParametersImpl(int source, int contentType, int usage);

    /**
     * Receives the id from AudioManager.generateAudioSessionId when the first live object is
     * registered.
     */
    private native void setSessionIdImpl(int sessionId, boolean aec);

}
