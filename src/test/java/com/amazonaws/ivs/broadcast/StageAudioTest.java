/*
 * Checks how StageAudioManager picks the platform audio mode for stage publishing, with Core's
 * shadows in place of the core and Robolectric's ShadowAudioManager in place of the platform. Each
 * test builds stages, registers or deregisters microphone descriptors on the shared manager, and
 * reads AudioManager.getMode after each step, so every assertion depends on the steps before it.
 * The main looper is idled by hand wherever a device callback, a broadcast or a delayed restart
 * must run before the mode is read. The sco helper sends SCO state broadcasts, which the last test
 * uses to move the mode back and forth.
 */
package com.amazonaws.ivs.broadcast;

import static android.media.AudioManager.MODE_IN_COMMUNICATION;
import static android.media.AudioManager.MODE_NORMAL;
import static com.amazonaws.ivs.broadcast.Device.Descriptor.DeviceType.MICROPHONE;
import static com.amazonaws.ivs.broadcast.Device.Descriptor.Position.BLUETOOTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

/** B7: stage audio routing for the default and a Bluetooth microphone ({@link Core}'s shadows play the core). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazonaws.ivs.broadcast", shadows = {Core.CoreSession.class,
        Core.CoreBroadcast.class, Core.CoreMixer.class, Core.CoreDiscovery.class, Core.CoreStage.class})
public class StageAudioTest {
    final Context context = RuntimeEnvironment.getApplication();
    final AudioManager audio = context.getSystemService(AudioManager.class);
    // The shadow lets tests add and remove input devices the way the platform would report them.
    final ShadowAudioManager platform = shadowOf(audio);
    // Main-thread work from the code under test runs when the test idles this shadow, which every
    // test here does before it reads a result.
    final ShadowLooper main = shadowOf(context.getMainLooper());
    // Filled from the singleton accessor in setUp, so every test starts with the STUDIO preset
    // whatever the previous test set.
    StageAudioManager manager;

    @Before
    public void setUp() {
        // Runs first so that state the Core shadows keep, such as the Core.calls list the first
        // test compares exactly, starts over before any stage is built.
        Core.reset();
        manager = StageAudioManager.getInstance(context);
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO); // not a call: the microphones decide the mode
    }

    @Test
    public void bluetoothMicrophoneSwitchesToCommunicationModeAndTheDefaultOnlyWithOnePresent() throws Exception {
        // The null strategy is enough here because only audio routing is checked.
        Stage stage = new Stage(context, "token", null);
        // the core sets up the stage's audio from its own thread, which waits for the main thread
        Thread core = new Thread(() -> Core.hook(stage, "initAudio"));
        core.start();
        // Idles the main looper in 10 ms steps for up to 5 seconds (5_000_000_000 ns) while the
        // core thread is alive; initAudio waits for the main thread, so without idling here the
        // loop would just run out its time.
        for (long end = System.nanoTime() + 5_000_000_000L; core.isAlive() && System.nanoTime() < end; core.join(10)) {
            main.idle();
        }
        Device.Descriptor byDefault = Core.descriptor(MICROPHONE, Device.Descriptor.Position.UNKNOWN, "-1");
        Device.Descriptor bluetooth = Core.descriptor(MICROPHONE, BLUETOOTH, "5");

        // With only the default descriptor the mode stays normal; the Bluetooth one switches to
        // communication mode and deregistering it switches back, so the mode follows the Bluetooth
        // microphone.
        manager.registerPublishAudioDevice(byDefault);
        assertEquals(MODE_NORMAL, audio.getMode());
        manager.registerPublishAudioDevice(bluetooth);
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        manager.deregisterPublishAudioStream(bluetooth);
        assertEquals(MODE_NORMAL, audio.getMode());

        // Once the platform reports a Bluetooth SCO input, registering the default microphone
        // alone is enough for communication mode; this is the case where the default switches the
        // mode.
        platform.addInputDevice(Core.input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        manager.registerPublishAudioDevice(byDefault);
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        // the stage's playback follows the mode once the stream restarts
        main.idleFor(Duration.ofSeconds(2));
        // The recorded core calls must be exactly one voice entry with true; no other core call
        // may appear, including for the earlier mode changes.
        assertEquals(List.of("voice true"), Core.calls);
        stage.release();
    }

    @Test
    public void lastCallStageLeavingLetsTheNextStageSwitchModeAgain() {
        // VIDEO_CHAT makes joining a stage switch to communication mode by itself, with no
        // microphone registered.
        manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT);
        Stage call = new Stage(context, "token", null);
        call.join();
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        call.release();
        // Releasing the only call stage hands the mode back to normal.
        assertEquals(MODE_NORMAL, audio.getMode());

        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        Stage stage = new Stage(context, "token", null);
        // A STUDIO stage created after the call was released must still be able to switch to
        // communication mode for a Bluetooth microphone.
        manager.registerPublishAudioDevice(Core.descriptor(MICROPHONE, BLUETOOTH, "5"));
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        stage.release();
    }

    @Test
    public void scoLinkFollowsTheBluetoothMicrophoneAndItsStateTheMode() throws Exception {
        // Set before the session is built so the session sees SCO as available off call from the
        // start.
        platform.setIsBluetoothScoAvailableOffCall(true);
        List<Device.Descriptor> added = new ArrayList<>();
        List<Device.Descriptor> removed = new ArrayList<>();
        // Only device add and remove callbacks are recorded; the descriptors they carry are what
        // the test attaches and registers.
        BroadcastSession session = new BroadcastSession(context, new BroadcastSession.Listener() {
            @Override public void onStateChanged(BroadcastSession.State state) {}
            @Override public void onError(BroadcastException exception) {}
            @Override public void onDeviceAdded(Device.Descriptor descriptor) { added.add(descriptor); }
            @Override public void onDeviceRemoved(Device.Descriptor descriptor) { removed.add(descriptor); }
        }, new BroadcastConfiguration(), null);
        AudioDeviceInfo headset = Core.input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        platform.addInputDevice(headset, true);
        // Idling delivers the device callback for the new SCO input, whose descriptor must carry
        // the BLUETOOTH position.
        main.idle();
        assertEquals(BLUETOOTH, added.get(0).position);

        session.attachDevice(added.get(0));
        // The SCO link is on once the core's queued work for the attach is drained.
        Core.drain();
        assertTrue(audio.isBluetoothScoOn());
        manager.registerPublishAudioDevice(added.get(0));
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        // SCO state broadcasts drive the mode: a disconnect drops back to normal even though the
        // Bluetooth microphone is still registered, and a reconnect restores communication mode.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(MODE_NORMAL, audio.getMode());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());

        platform.removeInputDevice(headset, true);
        main.idle();
        // Removing the headset input must report the same urn as removed and turn the SCO link
        // off.
        assertEquals(added.get(0).urn, removed.get(0).urn);
        assertFalse(audio.isBluetoothScoOn());
    }

    // Sends the platform's SCO state update broadcast with the given state and idles the main
    // looper so receivers have run before the caller checks the mode.
    private void sco(int state) {
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        main.idle();
    }
}
