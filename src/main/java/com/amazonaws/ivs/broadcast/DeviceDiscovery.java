package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The class is reached from native code, so members that look unused here must keep their names
 * and signatures.
 */
@SuppressWarnings("unused") /* accessed from native side */
public class DeviceDiscovery implements Releasable {

    static {
        // This runs once when the class loads, before any native method of this class can be
        // called.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Native object pointer. A value of 0 means not yet created or already released, and the
     * public entry points check it before calling native code.
     */
    private long handle = 0;
    private final Context context;
    private final Handler devicesChangedHandler;
    private final ArrayList<Device> currentDeviceList;
    /**
     * Kept as one field so postDetectDeviceChanges can remove an already queued copy by identity
     * before posting again.
     */
    private final Runnable devicesChangedRunnable = this::detectDeviceChanges;
    private final ArrayList<OnDevicesChangedListener> listenerList;
    private final OrientationManager orientationManager;
    /**
     * Guards imageDevices, which listLocalDevices replaces and the orientation callback iterates.
     */
    private final Object imageDevicesLock = new Object();
    private List<ImageDevice> imageDevices;
    CameraManager.AvailabilityCallback cameraDeviceCallback;
    AudioDeviceCallback audioDeviceCallback;

    /**
     * Class constructor for DeviceDiscovery
     * @param ctx Application context for the library.
     * @note Specifically we need to be able to get AudioManager and CameraManager system services
     * using Context.getSystemService().
     */
    public DeviceDiscovery(@NonNull Context ctx) {
        context = ctx;

        // Uses the main looper, so rescans and listener callbacks run on the main thread.
        devicesChangedHandler = new Handler(Looper.getMainLooper());
        listenerList = new ArrayList<>();
        currentDeviceList = new ArrayList<>();
        synchronized (imageDevicesLock) {
            imageDevices = new ArrayList<>();
        }

        // Both callbacks ignore the descriptors they receive and trigger a full rescan. The diff
        // against currentDeviceList decides what counts as added or removed.
        DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
            @Override
            public void devicesAdded(Device.Descriptor[] deviceDescriptors) {
                postDetectDeviceChanges();
            }

            @Override
            public void devicesRemoved(Device.Descriptor[] deviceDescriptors) {
                postDetectDeviceChanges();
            }
        };

        // The audio listener is registered only on API 26 and above, and the camera listener only
        // on API 23 and above. Lower levels get no change events from that source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioDeviceCallback = AudioSource.registerDeviceListener(ctx, devicesChangedHandler, devicesChangedCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraDeviceCallback = CameraSource.registerDeviceListener(ctx, devicesChangedHandler, devicesChangedCallback);
        }

        StageAudioManagerRegistrationBridge.registerStageObject(ctx, this);

        // handle must be set before listLocalDevices below, which returns an empty list while it
        // is 0.
        handle = instantiate(ctx);

        // Each orientation change is applied to every known image device that opted into automatic
        // rotation. The lock keeps the list from being swapped mid-loop.
        orientationManager = new OrientationManager(ctx, rotation -> {
            synchronized(imageDevicesLock){
                float rot = rotation;
                for (ImageDevice device : imageDevices) {
                    setHandsetRotation(device, rot);
                }
            }
        });

        // Seeds the baseline, so the first change event reports only differences from the devices
        // present at construction.
        currentDeviceList.addAll(listLocalDevices());
    }

    /**
     * Device changed listener
     */
    public interface OnDevicesChangedListener {
        void onDevicesAdded(@NonNull DeviceDiscovery discovery, @NonNull Collection<Device> devices);

        void onDevicesRemoved(@NonNull DeviceDiscovery discovery, @NonNull Collection<Device> devices);
    }

    /**
     * Add a device changed listener
     * @param listener device changed listener
     */
    public void addOnDevicesChangedListener(@NonNull OnDevicesChangedListener listener) {
        // Duplicates are ignored, so a listener added twice is called once per event, and a single
        // remove drops it.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Remove a device changed listener
     * @param listener listener to remove
     */
    public void removeOnDevicesChangedListener(@NonNull OnDevicesChangedListener listener) {
        listenerList.remove(listener);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("DeviceDiscovery not released, releasing from finalizer");
            }

            // release() returns at once when handle is already 0, so this does nothing after an
            // explicit release.
            release();
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public synchronized void release() {
        // Makes release idempotent, so a second call does nothing.
        if(handle == 0) {
            return;
        }

        // remove any OS listener
        orientationManager.release();

        // stop listening for any device changes
        listenerList.clear();

        // remove any posted listeners
        devicesChangedHandler.removeCallbacksAndMessages(null);

        // Each callback is unregistered only if it is set and the API level supports the matching
        // source.
        if (cameraDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }

        if(audioDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }

        StageAudioManagerRegistrationBridge.deregisterStageObject(context, this);

        // release native object
        releaseImpl(handle);
        // With the handle zeroed, later public calls log and return an empty list or null instead
        // of reaching native code.
        handle = 0;
    }

    /**
     * List all local devices attached to the system
     * @return List of Device objects
     */
    public List<Device> listLocalDevices() {
        // After release this returns an empty list rather than throwing.
        if (handle == 0) {
            Logging.e("listLocalDevices called after DeviceDiscovery has been released");
            return new ArrayList<>();
        }

        PackageManager pm = context.getPackageManager();
        // Permissions are read at call time, so a permission granted later takes effect on the
        // next listing. The flags tell the native listing whether camera and audio devices may be
        // included.
        boolean hasCameraPermission = (pm.checkPermission(Manifest.permission.CAMERA, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED);
        boolean hasRecordAudioPermission = (pm.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED);

        Device[] devices = listLocalDevicesImpl(context, hasCameraPermission, hasRecordAudioPermission);

        // update list of known image devices
        synchronized (imageDevicesLock) {
            // Rebuilt from scratch on each call, so image devices that are no longer listed stop
            // receiving rotation updates.
            imageDevices = new ArrayList<>(devices.length);
            for (Device device : devices) {
                if (device instanceof ImageDevice) {
                    imageDevices.add((ImageDevice)device);
                }
            }
        }

        // A read-only view, so callers cannot add or remove entries.
        return Collections.unmodifiableList(Arrays.asList(devices));
    }

    /**
     * Creates a default image source capable of receiving the images through the method calls to SurfaceSource object.
     * The device created and returned by this method will be of type Custom that we can use as constructor
     * for SurfaceSource.
     * @param size type BroadcastConfiguration.Vec2, Image source size.
     * @return Image source device.
     */
    public CustomImageSource createImageInputSource(BroadcastConfiguration.Vec2 size) {
        // Returns null after release. It throws only when the native call yields no device.
        if (handle == 0) {
            Logging.e("createImageInputSource called after DeviceDiscovery has been released");
            return null;
        }

        CustomImageSource device = (CustomImageSource) createImageInputSource(context, size.x, size.y);
        if (device != null) {
            return device;
        } else {
            throw new BroadcastException(
                    "Device",
                    ErrorType.ERROR,
                    0,
                    "Failed to create image input source.",
                    false);
        }
    }

    /**
     * Creates a custom audio source capable of receiving the PCM data buffers through the method calls to SurfaceSource object.
     * The device created and returned by this method will be of type ``Custom`` and need to be plugged into a ``SurfaceSource``
     * object in order to be used.
     *
     * @param channels   Number of channels in the source data.
     * @param sampleRate Sample rate.
     * @param inputFormat Format of the audio samples sent to the device.
     * @note After this object is constructed, the created Device has to be used to create a SurfaceSource object, which will control
     * the state of the device and allow for sending of the audio samples.
     */
    public CustomAudioSource createAudioInputSource(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format inputFormat) {
        if (handle == 0) {
            Logging.e("createAudioInputSource called after DeviceDiscovery has been released");
            return null;
        }

        // Channels, sample rate and format are applied here after creation, because the native
        // call takes no arguments.
        CustomAudioSource device = (CustomAudioSource) createAudioInputSource();
        if (device != null) {
            device.configure(channels, sampleRate, inputFormat);

            return device;
        }
        else {
            throw new BroadcastException(
                    "Device",
                    ErrorType.ERROR_INVALID_STATE,
                    0,
                    "Not ready", false);
        }
    }

    /**
     * Devices with automatic rotation turned off keep whatever rotation was set manually.
     */
    static void setHandsetRotation(ImageDevice device, float rotation) {
        if(device.willRotateOnConfigurationChanges()) {
            device.setRotation(rotation);
        }
    }

    private void postDetectDeviceChanges() {
        // clearing the handler reduces the number of detectDeviceChanges calls that may get queued up.
        devicesChangedHandler.removeCallbacks(devicesChangedRunnable);
        // Removing and reposting means a burst of device events collapses into a single queued
        // rescan.
        devicesChangedHandler.post(devicesChangedRunnable);
    }

    /**
     * Devices are matched by descriptor urn, so a device whose urn is unchanged is reported
     * neither added nor removed. Duplicate urns within one list collapse to the last entry in the
     * map.
     */
    private void detectDeviceChanges() {
        // iterate and cache the list and a hash map of current devices
        ArrayList<Device> oldList = this.currentDeviceList;
        HashMap<String, Device> oldMap = new HashMap<>();
        for (Device oldItem : oldList) {
            oldMap.put(oldItem.getDescriptor().urn, oldItem);
        }

        // iterate and cache the list and a hash map of newly connected devices
        List<Device> newList = this.listLocalDevices();
        HashMap<String, Device> newMap = new HashMap<>();
        for (Device newItem : newList) {
            newMap.put(newItem.getDescriptor().urn, newItem);
        }

        // scan the new list for newly connected devices and generate a list of additions
        ArrayList<Device> addedList = new ArrayList<>();
        for (Device newItem : newList) {
            if (oldMap.get(newItem.getDescriptor().urn) == null) {
                addedList.add(newItem);
            }
        }

        // scan the old list for recently removed devices and generate a list of removals
        ArrayList<Device> removedList = new ArrayList<>();
        for (Device oldItem : oldList) {
            if (newMap.get(oldItem.getDescriptor().urn) == null) {
                removedList.add(oldItem);
            }
        }

        // generate the events if anything has been removed or added
        if (!addedList.isEmpty()) {
            // Listeners get read-only views, and additions are always reported before removals.
            callDevicesAddedListenerList(Collections.unmodifiableList(addedList));
        }

        if (!removedList.isEmpty()) {
            callDevicesRemovedListenerList(Collections.unmodifiableList(removedList));
        }

        // update the cache
        this.currentDeviceList.clear();
        // The cache is updated only after listeners have run, so during a callback
        // currentDeviceList still holds the previous devices.
        this.currentDeviceList.addAll(newList);
    }

    private void callDevicesAddedListenerList(Collection<Device> devices) {
        // The live list is iterated directly, so listeners must not add or remove listeners from
        // inside a callback.
        for (OnDevicesChangedListener listener : listenerList) {
            listener.onDevicesAdded(DeviceDiscovery.this, devices);
        }
    }

    private void callDevicesRemovedListenerList(Collection<Device> devices) {
        for (OnDevicesChangedListener listener : listenerList) {
            listener.onDevicesRemoved(DeviceDiscovery.this, devices);
        }
    }

    /* NATIVE ENTRY POINTS */

    private native long instantiate(Context ctx);

    private native void releaseImpl(long handle);

    private native static Device[] listLocalDevicesImpl(Context ctx, boolean withCamera, boolean withAudio);

    private native static Device createImageInputSource(Context ctx, float width, float height);

    private native static Device createAudioInputSource();
}
