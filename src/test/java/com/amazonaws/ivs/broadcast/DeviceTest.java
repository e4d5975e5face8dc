/*
 * Tests the Java side of device handling, with Core's shadows as the native core. It covers
 * discovery turning platform audio and camera events into added and removed device lists, and the
 * capabilities a session keeps for a plugged microphone. It also covers a camera source closing a
 * camera that opens too late or fails, and a session exchanging and detaching image sources.
 * Robolectric's AudioManager and CameraManager shadows raise the platform events, and idling the
 * main looper delivers them. Before each event the test sets Core.localDevices to what the core
 * would list next, because that listing, not the event, decides what discovery reports.
 */
package com.amazonaws.ivs.broadcast;

import static com.amazonaws.ivs.broadcast.Device.Descriptor.DeviceType.CAMERA;
import static com.amazonaws.ivs.broadcast.Device.Descriptor.DeviceType.MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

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
        // The devices discovery sees when it is created; later differences from this list are what
        // its listener reports.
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
        // The USB headset is added while the core already lists it, which must yield one added
        // event holding only the headset.
        audio.addInputDevice(usb, true);
        shadowOf(context.getMainLooper()).idle();
        // The core drops the headset before the platform removes it, so discovery's next listing
        // shows it as removed.
        Core.localDevices = new Device[] {mic};
        audio.removeInputDevice(usb, true);
        shadowOf(context.getMainLooper()).idle();

        // and a plugged and an unplugged camera
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        ShadowCameraManager cameras = shadowOf(context.getSystemService(CameraManager.class));
        Device camera = new CameraSource(Core.descriptor(CAMERA, Device.Descriptor.Position.BACK, "0"), context, new Handler(Looper.getMainLooper()), "camera", 3);
        // The camera is listed before CameraManager learns of it, so the availability event that
        // follows leads to it being reported as added.
        Core.localDevices = new Device[] {mic, camera};
        cameras.addCamera("0", back);
        shadowOf(context.getMainLooper()).idle();
        Core.localDevices = new Device[] {mic};
        cameras.removeCamera("0");
        shadowOf(context.getMainLooper()).idle();
        // Releasing must unregister the audio callback; the last assertion reads Robolectric's set
        // of registered callbacks to check this.
        discovery.release();

        // Each event reports only the device that changed, formatted by List's toString, in the
        // order the events were raised.
        assertEquals(List.of("added " + List.of(headset), "removed " + List.of(headset), "added " + List.of(camera),
                "removed " + List.of(camera)), heard);
        // released discovery no longer listens to the platform
        assertEquals(Set.of(), ReflectionHelpers.getField(audio, "audioDeviceCallbacks"));
    }

    @Test
    public void microphoneOfferingOnlyHighRatesAndManyChannelsKeepsTheNearest() {
        List<Device.Descriptor> added = new ArrayList<>();
        // The session is built only for its onDeviceAdded callback, with no start devices.
        new BroadcastSession(context, new BroadcastSession.Listener() {
            @Override public void onStateChanged(BroadcastSession.State state) {}
            @Override public void onError(BroadcastException exception) {}
            @Override public void onDeviceAdded(Device.Descriptor descriptor) { added.add(descriptor); }
        }, new BroadcastConfiguration(), null);
        AudioDeviceInfo usb = Core.input(AudioDeviceInfo.TYPE_USB_DEVICE);
        Object port = ReflectionHelpers.getField(usb, "mPort");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] {176400, 192000});
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[] {0x3f, 0xff}); // 6 and 8 channels
        shadowOf(context.getSystemService(AudioManager.class)).addInputDevice(usb, true);
        shadowOf(context.getMainLooper()).idle();

        // The nearest offered values win: 176400 out of 176400 and 192000, and 6 channels out of 6
        // and 8.
        assertEquals(176400, added.get(0).sampleRate);
        assertEquals(6, added.get(0).channelCount);
    }

    @Test
    public void cameraStoppedOrFailingWhileOpeningIsClosedAndOpensAgain() {
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Handler media = new Handler(Looper.getMainLooper());
        Device.Descriptor back = Core.descriptor(CAMERA, Device.Descriptor.Position.BACK, "0");

        // the source is stopped before the camera reports it opened
        CameraSource stopped = new CameraSource(back, context, media, "camera", 3);
        // open asks CameraManager for the camera, and the shadow queues onOpened on the media
        // handler's looper. So onOpened has not run yet when invalidate comes.
        stopped.open();
        CameraDevice first = lastCamera();
        stopped.invalidate();
        // Running the queued onOpened must close the camera the invalidated source no longer
        // wants. A closed CameraDevice throws IllegalStateException from createCaptureRequest.
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        // the camera reports an error instead of opening
        CameraSource failing = new CameraSource(back, context, media, "camera", 4);
        failing.open();
        CameraDevice second = lastCamera();
        // Clearing every queued message means the error hooked next is the first thing the state
        // callback hears.
        media.removeCallbacksAndMessages(null); // no onOpened
        // Reads the private callback field by reflection and calls its onError the way the
        // platform would, with ERROR_CAMERA_DEVICE.
        Core.hook(ReflectionHelpers.getField(failing, "cameraStateCallback"), "onError", second, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(IllegalStateException.class, () -> second.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        // After the failure, opening again must produce a new camera rather than reuse the closed
        // one.
        failing.open();
        assertNotSame(second, lastCamera());
    }

    private static CameraDevice lastCamera() {
        // The shadow keeps the camera it opened most recently in this static field.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
    }

    @Test
    public void customSourceIsAttachedExchangedAndDetached() throws Exception {
        // With no listener, the session is observed only through its return values and Core.calls.
        BroadcastSession session = new BroadcastSession(context, null, new BroadcastConfiguration(), null);
        // Both sources come from the core shadow as user_image:0 and user_image:1 and are kept in
        // Core.sources.
        SurfaceSource first = session.createImageInputSource();
        SurfaceSource second = session.createImageInputSource();
        session.attachDevice(first);
        Core.drain();
        // Binds the first source to the camera slot, so the exchange has a binding to carry over.
        session.getMixer().bind(first, "camera");

        List<Device> exchanged = new ArrayList<>();
        // exchanged collects what the callback receives once the executor work below has been
        // drained.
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
        // The core traffic in order shows the exchange detaching the first source before it
        // attaches the second.
        assertEquals(List.of("attach user_image:0", "detach user_image:0", "attach user_image:1", "detach user_image:1"), Core.calls);
    }
}
