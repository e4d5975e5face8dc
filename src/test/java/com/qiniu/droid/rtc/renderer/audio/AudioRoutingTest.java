/*
 * Tests the RTC audio manager's route choice and its Bluetooth handling under Robolectric. System
 * broadcasts for headset plugs and SCO audio state are sent as intents and delivered by idling the
 * main looper. Routes chosen are collected in order from the device listener. Helpers build a
 * manager from an SDK config created through reflection, and attach a shadow Bluetooth headset
 * whose profile connection is delivered through the Bluetooth manager's private listener. One test
 * drives BluetoothManager on its own, through its states and listener events.
 */
package com.qiniu.droid.rtc.renderer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.audio.JavaAudioDeviceModule;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Runs the main looper after sending, so registered receivers handle the intent before the
     * next step.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * RTCSdkConfig and its soft AEC config are built through their first declared constructors,
     * made accessible. Every setting is Invalid, false or 0.
     */
    private RtcAudioManager newManager() throws Exception {
        Constructor<?> aec = RTCSdkConfig.AudioSoftAECConfig.class.getDeclaredConstructors()[0];
        aec.setAccessible(true);
        Constructor<?> ctor = RTCSdkConfig.class.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        RTCSdkConfig config = (RTCSdkConfig) ctor.newInstance(RTCSdkConfig.VideoEncoderType.Invalid,
                RTCSdkConfig.VideoDecoderType.Invalid, RTCSdkConfig.AudioRecordSampleRate.Invalid,
                RTCSdkConfig.AudioRecordChannel.Invalid, RTCSdkConfig.AudioAECMode.Invalid,
                aec.newInstance(false, false, false, false, false, false, 0f, 0f), false);
        return RtcAudioManager.create(app, new QNRTCSetting(), config);
    }

    /** A paired headset; returns it once its profile service is connected to the manager. */
    private BluetoothHeadset headsetFor(BluetoothManager bluetooth, boolean connected) throws Exception {
        // The Bluetooth permission, SCO being available off call and an enabled adapter are all
        // set up here. The events test shows that start stops short without SCO off call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A shadow headset instance is returned as the proxy for the HEADSET profile.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // A remote device with a fixed address is added to make the headset report a connected
        // device.
        if (connected) {
            shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        }
        bluetooth.start();
        // the platform connects the headset service after start() returns (Robolectric does it inside)
        Field profileListener = BluetoothManager.class.getDeclaredField("profileListener");
        // The private service listener is called by hand with the headset, as the platform would
        // call it after start.
        profileListener.setAccessible(true);
        ((BluetoothProfile.ServiceListener) profileListener.get(bluetooth)).onServiceConnected(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    /**
     * Broadcasts an SCO audio state change with the given state as its extra, the way the system
     * reports it.
     */
    private void sco(int state) {
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    @Test
    public void wiredHeadsetAndForcedSpeakerPickTheRoute() throws Exception {
        // The telephony feature is declared before the manager is built. After unplugging, the
        // final route is the earpiece.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        RtcAudioManager manager = newManager();
        List<QNAudioDevice> routes = new ArrayList<>();
        manager.setAudioDeviceListener(routes::add);
        manager.start();
        // The first device update picks the speakerphone, the first route recorded.
        manager.updateAudioDeviceState();

        // Plugging gives WIRED_HEADSET, forcing the speaker gives SPEAKER_PHONE, and releasing it
        // returns to the headset. Unplugging leaves the earpiece, which makes the five routes
        // asserted below, in that order.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        manager.setSpeakerphoneOn(true);
        manager.setSpeakerphoneOn(false);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(Arrays.asList(QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.WIRED_HEADSET, QNAudioDevice.SPEAKER_PHONE,
                QNAudioDevice.WIRED_HEADSET, QNAudioDevice.EARPIECE), routes);
        // The earpiece route leaves the system speakerphone off.
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // the mixer's hook on the captured audio: added listeners get frames, removed ones do not
        List<Integer> frames = new ArrayList<>();
        QNAudioFrameListener mixer = (data, size, bits, rate, channels) -> frames.add(size);
        manager.addAudioFrameListener(mixer);
        // The private capture callback is fetched and called directly with 960-byte buffers, as
        // the audio module would call it.
        Field field = RtcAudioManager.class.getDeclaredField("audioSourceCallback");
        field.setAccessible(true);
        JavaAudioDeviceModule.AudioSourceCallback capture = (JavaAudioDeviceModule.AudioSourceCallback) field.get(manager);
        capture.onAudioSourceAvailable(ByteBuffer.allocate(960), 960, 0);
        manager.removeAudioFrameListener(mixer);
        capture.onAudioSourceAvailable(ByteBuffer.allocate(960), 960, 0);
        // Only the call made while the listener was added is seen, so one size of 960 is recorded.
        assertEquals(Arrays.asList(960), frames);

        // once stopped, device updates leave the app's own speaker setting alone, and a second stop is refused
        manager.stop();
        app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        manager.updateAudioDeviceState();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        manager.stop();
        // Neither the update after stop nor the refused second stop adds a route, so there are
        // still five.
        assertEquals(5, routes.size());
    }

    @Test
    public void setUpBeforeStartAndAWiredHeadsetAtStart() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A wired headset is listed among the output devices before the manager exists, so it is
        // already present at start.
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        RtcAudioManager manager = newManager();
        // a microphone track's set-up (voice chat scene), made before start
        manager.setExternalAudioRecord(false);
        manager.setInputParams(48000, 2);
        manager.setUseCommunicationMode(true);
        manager.start();
        // Start creates the audio device module and the record format from the settings made
        // before it.
        assertTrue(manager.getAudioDeviceModule() != null && manager.getRecordFormat() != null);
        // with the headset plugged in, neither the system nor the module is in communication mode
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The module keeps its own communication-mode flag in a private field, which is read here
        // by reflection.
        Field mode = JavaAudioDeviceModule.class.getDeclaredField("useCommunicationMode");
        mode.setAccessible(true);
        assertFalse((boolean) mode.get(manager.getAudioDeviceModule()));
        manager.stop();
    }

    @Test
    public void bluetoothHeadsetTakesTheRouteOverSco() throws Exception {
        RtcAudioManager manager = newManager();
        List<QNAudioDevice> routes = new ArrayList<>();
        manager.setAudioDeviceListener(routes::add);
        // The Bluetooth manager is taken from the audio manager's private field, and a connected
        // headset is attached to it before start.
        Field field = RtcAudioManager.class.getDeclaredField("bluetoothManager");
        field.setAccessible(true);
        BluetoothManager bluetooth = (BluetoothManager) field.get(manager);
        headsetFor(bluetooth, true);
        manager.start();
        routes.clear(); // the route picked when the service connected, before start() reset it
        manager.setUseCommunicationMode(false);
        // With a connected headset, SCO has already been requested by this point, and the state
        // waits for the system's reply.
        assertEquals(BluetoothState.SCO_CONNECTING, bluetooth.getState());
        // The SCO connected broadcast moves the route to BLUETOOTH, the first entry after the
        // clear.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // the speaker request only stops SCO; its end moves the route to the speaker
        manager.setSpeakerphoneOn(true);
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(Arrays.asList(QNAudioDevice.BLUETOOTH, QNAudioDevice.SPEAKER_PHONE), routes);
        manager.stop();
    }

    @Test
    public void bluetoothHeadsetAndScoEvents() throws Exception {
        // A BluetoothManager built alone. Its listener records service, headset and SCO changes as
        // strings, in order.
        BluetoothManager bluetooth = BluetoothManager.create(app, new BluetoothManager.BluetoothStateListener() {
            @Override
            public void onScoStateChanged(boolean connected) {
                events.add("sco " + connected);
            }

            @Override
            public void onHeadsetConnectionChanged(boolean connected) {
                events.add("headset " + connected);
            }

            @Override
            public void onHeadsetServiceChanged(boolean hasService) {
                events.add("service " + hasService);
            }
        });
        // Before start, SCO cannot be started.
        assertFalse(bluetooth.startScoAudio());
        // start stops short (SCO is not available off call) while another app has SCO on: stop has nothing to release
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        app.getSystemService(AudioManager.class).setBluetoothScoOn(true);
        bluetooth.start();
        bluetooth.stop();
        assertEquals(BluetoothState.UNINITIALIZED, bluetooth.getState());
        // Attaching the headset with no connected device reports the service as present, but the
        // state is HEADSET_UNAVAILABLE.
        BluetoothHeadset headset = headsetFor(bluetooth, false);
        assertEquals(BluetoothState.HEADSET_UNAVAILABLE, bluetooth.getState());

        // no connected headset: SCO cannot start
        bluetooth.updateDevice();
        assertFalse(bluetooth.startScoAudio());

        // Adding the device and broadcasting the connected state reports headset true, and
        // updateDevice then moves the state to HEADSET_AVAILABLE.
        shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        bluetooth.updateDevice();
        assertEquals(BluetoothState.HEADSET_AVAILABLE, bluetooth.getState());
        assertTrue(bluetooth.isHeadsetConnected());
        // A successful SCO start sets SCO_CONNECTING until the system broadcast arrives.
        assertTrue(bluetooth.startScoAudio());
        assertEquals(BluetoothState.SCO_CONNECTING, bluetooth.getState());

        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(BluetoothState.SCO_CONNECTED, bluetooth.getState());
        // The SCO connect and disconnect broadcasts give the events sco true and sco false. After
        // the disconnect the state is HEADSET_UNAVAILABLE.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(BluetoothState.HEADSET_UNAVAILABLE, bluetooth.getState());
        assertEquals(Arrays.asList("service true", "headset true", "sco true", "sco false"), events);

        // Stop returns the manager to UNINITIALIZED.
        bluetooth.stop();
        assertEquals(BluetoothState.UNINITIALIZED, bluetooth.getState());
    }
}
