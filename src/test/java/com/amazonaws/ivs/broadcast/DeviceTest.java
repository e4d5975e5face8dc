package com.amazonaws.ivs.broadcast;

import static com.amazonaws.ivs.broadcast.Device.Descriptor.DeviceType.MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

/** B4: device discovery and custom sources over the core (played by {@link Core}'s shadows). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazonaws.ivs.broadcast", shadows = {Core.CoreSession.class,
        Core.CoreBroadcast.class, Core.CoreMixer.class, Core.CoreDiscovery.class, Core.CoreStage.class})
public class DeviceTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Core.reset();
    }

    @Test
    public void discoveryReportsAnAddedAndARemovedDevice() {
        Device mic = new AudioSource(Core.descriptor(MICROPHONE, Device.Descriptor.Position.FRONT, "1"), "mic", 1);
        Device headset = new AudioSource(Core.descriptor(MICROPHONE, Device.Descriptor.Position.USB, "2"), "usb", 2);
        Core.localDevices = new Device[] {mic};
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        List<String> heard = new ArrayList<>();
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override public void onDevicesAdded(DeviceDiscovery d, Collection<Device> devices) { heard.add("added " + devices); }
            @Override public void onDevicesRemoved(DeviceDiscovery d, Collection<Device> devices) { heard.add("removed " + devices); }
        });

        // the platform reports a plugged and an unplugged microphone; discovery asks the core again
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
        AudioDeviceInfo usb = Core.input(AudioDeviceInfo.TYPE_USB_HEADSET);
        Core.localDevices = new Device[] {mic, headset};
        audio.addInputDevice(usb, true);
        shadowOf(context.getMainLooper()).idle();
        Core.localDevices = new Device[] {mic};
        audio.removeInputDevice(usb, true);
        shadowOf(context.getMainLooper()).idle();
        discovery.release();

        assertEquals(List.of("added " + List.of(headset), "removed " + List.of(headset)), heard);
    }

    @Test
    public void customSourceIsAttachedExchangedAndDetached() throws Exception {
        BroadcastSession session = new BroadcastSession(context, null, new BroadcastConfiguration(), null);
        SurfaceSource first = session.createImageInputSource();
        SurfaceSource second = session.createImageInputSource();
        session.attachDevice(first);
        Core.drain();
        session.getMixer().bind(first, "camera");

        List<Device> exchanged = new ArrayList<>();
        session.exchangeDevices(first, second.getDescriptor(), exchanged::add);
        Core.drain();
        // the new source takes the old one's slot; the old one, made by this session, is released
        assertEquals(List.of(second), exchanged);
        assertEquals("camera", session.getMixer().getDeviceBinding(second));
        assertFalse(first.isValid());

        session.detachDevice(second);
        Core.drain();
        assertFalse(second.isValid());
        assertEquals(List.of(), session.listAttachedDevices());
        assertEquals(List.of("attach user_image:0", "detach user_image:0", "attach user_image:1", "detach user_image:1"), Core.calls);
    }
}
