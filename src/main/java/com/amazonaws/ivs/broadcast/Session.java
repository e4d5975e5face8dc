package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** @publicdoc */
abstract class Session {
    /** @publicdoc */
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.listAvailableDevices(context);
    }

    /** @publicdoc
     *  Session listener interface
     */
    abstract static class SessionListener {
        /** Reports that an error has occurred. */
        public abstract void onError(@NonNull BroadcastException exception);
        public void onDeviceAdded(@NonNull Device.Descriptor descriptor) {}
        public void onDeviceRemoved(@NonNull Device.Descriptor descriptor) {}
        public void onAudioStats(double peak, double rms) {}
        public void onAnalyticsEvent(@NonNull String name, @NonNull String properties) {}
    }

    /**
     * Construct this on the thread that will call the API. That thread's id becomes
     * targetThreadId, the only thread that checkCurrentThread accepts apart from the executor
     * thread.
     */
    Session(@NonNull Context context, @Nullable SessionListener listener) {
        this.context = context;
        this.listener = listener;
        devices = new ArrayList<>();
        orientationManager = new OrientationManager(context, rotation -> {
            // Rotation updates lock the session so that walking devices cannot overlap addDevice
            // or removeDevice, which lock the same monitor.
            synchronized(Session.this) {
                float r = rotation;
                for(Device device : devices) {
                    if(device instanceof ImageDevice) {
                        setHandsetRotation((ImageDevice)device, r);
                    }
                }
            }
        });
        targetThreadId = Thread.currentThread().getId();
    }

    void initMixer() {
        // The mixer receives the handle value as it is at this call. If handle is still 0, the
        // mixer gets 0.
        mixer = new Mixer(handle, this::checkCurrentThread);
    }

    void initDeviceCallbacks() {
        // Device change callbacks are delivered on the main looper. Camera listening needs API 23
        // and audio listening needs API 26. On older versions the callback field stays null, and
        // release checks for that.
        Handler handler = new Handler(context.getMainLooper());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            cameraDeviceCallback = CameraSource.registerDeviceListener(context, handler, devicesChangedCallback);
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioDeviceCallback = AudioSource.registerDeviceListener(context, handler, devicesChangedCallback);
        }
    }

    /** @publicdoc
     *  Reports whether the session is in a usable state.
     */
    public boolean isReady() {
        checkCurrentThread();
        return isReady(getHandle());
    }

    /** @publicdoc
     * Set the session listener for this session
     * @param listener the listener
     */
    void setListener(SessionListener listener) {
        checkCurrentThread(true);
        this.listener = listener;
    }

    /** @publicdoc
     * Set the level of detail at which log messages are generated.
     * @param level The maximum level for emitting log messages.
     */
    public void setLogLevel(BroadcastConfiguration.LogLevel level) {
        Logging.setLogLevel(level.systemLogLevel());
        // The native side receives the level's toString in lower case. The Java logger is set
        // separately from the level's own system value.
        setLogLevel(handle, level.toString().toLowerCase(Locale.ROOT));
    }

    private final Map<String, Releasable> customSources = new HashMap<>();
    private final OrientationManager orientationManager;
    final ArrayList<Device> devices;
    final Context context;
    long handle = 0;
    final long targetThreadId;
    Mixer mixer;
    SessionListener listener;
    TypedLambda<List<Device>> onSystemCaptureServiceCreated;
    Intent systemCapturePermissionGranted;
    Notification systemCaptureNotification;
    ISystemCaptureService systemCaptureService;
    boolean systemCaptureBound;

    AudioDeviceCallback audioDeviceCallback;
    CameraManager.AvailabilityCallback cameraDeviceCallback;
    boolean isReleased;

    /** @publicdoc
     *  List all attached Devices owned by this Session
     */
    public synchronized List<Device> listAttachedDevices() {
        checkCurrentThread(true);
        // This returns a copy, so callers can iterate it while the executor adds or removes
        // devices.
        return new ArrayList<>(devices);
    }

    synchronized void addDevice(Device device) {
        // Null devices are ignored, and a device is stored once: a custom source is stored when it
        // is created and again reaches here when attached. Every stored device gets this session's
        // thread check.
        if(device != null && !devices.contains(device)) {
            device.setCheckThread(this::checkCurrentThread);
            devices.add(device);
        }
    }

    synchronized void removeDevice(Device device) {
        devices.remove(device);
    }

    long getHandle() {
        return handle;
    }

    abstract void releaseImpl(long handle);

    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            //noinspection ConstantConditions
            systemCaptureService = (ISystemCaptureService)iBinder;
            // The permission intent and notification read here are stored by
            // createSystemCaptureSources before it binds, so they must be set before bindService
            // is called.
            systemCaptureService.prepare(Session.this, systemCaptureNotification);
            MediaProjection projection = new MediaProjection(systemCapturePermissionGranted, systemCaptureService.getContext());

            // This local list shadows the devices field. It holds only the sources created in this
            // callback, and it is what onComplete receives.
            List<Device> devices = new ArrayList<>(1);

            Device screenCaptureSource = createScreenCaptureSource(getHandle(), Session.this.context, projection);
            if(screenCaptureSource != null) {
                devices.add(screenCaptureSource);
            } else {
                BroadcastException exception = new BroadcastException(
                    exceptionSource, ErrorType.ERROR, 0, "Failed to create screen capture source", false);
                if(listener != null) {
                    listener.onError(exception);
                } else {
                    // With no listener, the exception leaves this callback, so the system audio
                    // source and onComplete are skipped.
                    throw exception;
                }
            }

            // System audio capture is created only on API 29 and later. On older versions the list
            // holds at most the screen source.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                devices.add(createSystemAudioSource(getHandle(), Session.this.context, projection));
            }

            for(Device device : devices) {
                addDevice(device);
            }

            // The projection wrapper is released only after every source has been created from it.
            projection.release();

            if(onSystemCaptureServiceCreated != null) {
                onSystemCaptureServiceCreated.op(devices);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the stored intent and notification means a later capture has to go through
            // createSystemCaptureSources again.
            systemCaptureService = null;
            systemCapturePermissionGranted = null;
            systemCaptureNotification = null;
        }
    };

    void unbindService() {
        // Unbinding happens only while bound, connected or not. A second call does nothing.
        if(systemCaptureBound) {
            context.unbindService(serviceConnection);
            systemCaptureBound = false;
            systemCaptureService = null;
        }
    }

    /** @hide */
    synchronized void checkCurrentThread(boolean allowExecutorThread) {
        // The executor thread passes only when allowExecutorThread is true. If a listener is set,
        // the error is reported and the caller carries on. Only without a listener does the call
        // throw.
        long currentThreadId = Thread.currentThread().getId();
        if(currentThreadId != targetThreadId && (!allowExecutorThread || currentThreadId != Session.executorThreadId)) {
            BroadcastException exception = new BroadcastException(exceptionSource, ErrorType.ERROR_WRONG_THREAD,0,
                "Broadcast API called from a thread other than the one it was created on", true);
            if(listener != null) {
                listener.onError(exception);
            } else {
                throw exception;
            }
        }
    }

    /** @hide */
    synchronized void checkCurrentThread() {
        checkCurrentThread(false);
    }

    protected native boolean isReady(long handle);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int maxWidth, int maxHeight, int aspectMode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode);
    private native Device attachDeviceDescriptorImpl(long handle, Device.Descriptor descriptor, Context context, boolean rebind);
    private native void attachDeviceImpl(long handle, Device device, Context context, boolean rebind);
    private native void detachDeviceImpl(long handle, Device device);
    private native void setLogLevel(long handle, String level);
    private native Device createImageInputSource(long handle, Context context);
    private native Device createAudioInputSource(long handle);
    private native Device createScreenCaptureSource(long handle, Context context, MediaProjection projection);
    private native AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection projection);
    private native String getSessionId(long handle);

    static long executorThreadId;
    /**
     * A single thread runs tasks in submission order, and attach, detach, awaitDeviceChanges and
     * release depend on that order. The factory records the id of each thread it creates so
     * checkCurrentThread(true) accepts it.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        executorThreadId = thread.getId();
        return thread;
    });

    final DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
        @Override
        public void devicesAdded(Device.Descriptor[] added) {
            // Bluetooth microphones are reported to Bluetooth before the listener hears about
            // them.
            for(Device.Descriptor descriptor : added) {
                if(descriptor.position == Device.Descriptor.Position.BLUETOOTH && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onNewBluetoothDeviceDiscovered(context, descriptor);
                }
                if(listener != null) {
                    listener.onDeviceAdded(descriptor);
                }
            }
        }

        @Override
        public void devicesRemoved(Device.Descriptor[] removed) {
            for(Device.Descriptor descriptor : removed) {
                if(descriptor.position == Device.Descriptor.Position.BLUETOOTH && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    Bluetooth.onBluetoothDeviceDisconnected(context, descriptor);
                }
                if(listener != null) {
                    listener.onDeviceRemoved(descriptor);
                }
            }
        }
    };

    static void setHandsetRotation(ImageDevice imageDevice, float rotation) {
        // Only image devices that opt in follow handset rotation.
        if(imageDevice.willRotateOnConfigurationChanges()) {
            imageDevice.setRotation(rotation);
        }
    }

    /** @publicdoc
     * Inform the session of configuration and attachment events
     * @param descriptor the description of the device to be added
     * @param bindPreference whether the device should be bound according to the mixer's preference
     */
    public void attachDevice(@NonNull Device.Descriptor descriptor, boolean bindPreference, @Nullable TypedLambda<Device> onComplete) {
        // Descriptor and readiness errors are thrown on the calling thread. The native attach runs
        // later on the executor.
        checkCurrentThread();

        if(!descriptor.isValid()) {
            throw new BroadcastException(exceptionSource,
                ErrorType.ERROR_INVALID_STATE, 0, "DeviceDescriptor is not in a valid state", false);
        }

        if(!isReady(getHandle())) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE,0, "Not ready", false);
        }

        executor.submit(() -> {
            // skip if the session was released in the meantime
            if (isReleased) return;

            Device device = attachDeviceDescriptorImpl(getHandle(), descriptor, context, bindPreference);
            // A null result is reported only through the listener, if one is set, and onComplete
            // is never invoked for it.
            if(device != null) {
                addDevice(device);

                if(descriptor.type == Device.Descriptor.DeviceType.MICROPHONE
                    && descriptor.position == Device.Descriptor.Position.BLUETOOTH) {
                    Bluetooth.onBluetoothDeviceActivated(context, device);
                }

                if(device instanceof ImageDevice) {
                    // The rotation callback only reaches devices already in the list, so a newly
                    // added image device gets the last orientation here.
                    setHandsetRotation((ImageDevice)device, (float)orientationManager.lastNotifiedOrientation);
                }
                if(onComplete != null) {
                    Handler handler = new Handler(context.getMainLooper());
                    // onComplete always runs on the main looper, not on the executor.
                    handler.post(() -> onComplete.op(device));
                }
            } else {
                Logging.e("Failed to attach device " + descriptor.deviceId);
                if(listener != null) {
                    listener.onError(new BroadcastException(
                        exceptionSource, ErrorType.ERROR, 0, "Failed to attach device " + descriptor.deviceId, false));
                }
            }
        });
    }

    /** @publicdoc */
    public void attachDevice(@NonNull Device.Descriptor device, @Nullable TypedLambda<Device> onComplete) {
        attachDevice(device, true, onComplete);
    }

    /** @publicdoc */
    public void attachDevice(@NonNull Device device) {
        checkCurrentThread();

        if(!device.isValid()) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE, 0,
                "Device is not in a valid state", false);
        }

        if(!isReady(getHandle())) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE,0, "Not ready", false);
        }

        executor.submit(() -> {
            // skip if the session was released in the meantime
            if (isReleased) return;

            // Unlike the descriptor overload, this does not check the native attach result. The
            // device is added to the list once the call returns.
            attachDeviceImpl(handle, device, context, true);
            addDevice(device);

            if(device instanceof ImageDevice) {
                setHandsetRotation((ImageDevice)device, (float) orientationManager.lastNotifiedOrientation);
            }
        });
    }

    /** @publicdoc
     * Inform the session of a change in device attachment status
     * @param device the description of the device to be added
     */
    public void attachDevice(@NonNull Device.Descriptor device) {
        attachDevice(device, null);
    }

    /** @publicdoc
     * Inform the session of a detachment event
     * @param descriptor the Device.Descriptor to be removed
     */
    public void detachDevice(@NonNull Device.Descriptor descriptor) {
        checkCurrentThread();

        executor.submit(() -> {
            // skip if the session was released in the meantime
            if (isReleased) return;

            synchronized (Session.this) {
                // Only the first device matching both deviceId and type is detached. Breaking
                // right after the removal keeps the for-each loop from advancing over the modified
                // list.
                for (Device d : devices) {
                    Device.Descriptor attachedDescriptor = d.getDescriptor();
                    if (descriptor.deviceId.equals(attachedDescriptor.deviceId) && descriptor.type == attachedDescriptor.type) {
                        if (d instanceof ScreenSource) {
                            // screen sources are invalidated before being detached
                            d.invalidate();
                        }
                        detachDeviceImpl(getHandle(), d);
                        devices.remove(d);

                        // Custom sources created by this session are released when they are
                        // detached.
                        if (customSources.containsKey(
                            d.getDescriptor().urn)) {
                            Releasable toRemove = customSources.get(d.getDescriptor().urn);
                            toRemove.release();
                        }

                        break;
                    }
                }
            }
        });
    }

    /** @publicdoc
     * Inform the session of a detachment event
     * @param device the Device to be removed
     */
    public void detachDevice(@NonNull Device device) {
        checkCurrentThread();
        detachDevice(device.getDescriptor());
    }

    /** @publicdoc
     * Wait for all device changes and removals to get processed, and run. Useful if you need to
     * know when to safely grab the preview again, or perform some logic in a safe device state
     * @param task callback function to be invoked after processing of device changes
     */
    public void awaitDeviceChanges(Runnable task) {
        checkCurrentThread();
        // Because the executor is single-threaded, the task is posted only after every earlier
        // attach or detach has finished, and it then runs on the main looper. It is skipped
        // entirely once released.
        executor.submit(() -> {
            if (isReleased) return;
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(task);
        });
    }

    /** @publicdoc */
    public void exchangeDevices(Device previousDevice, Device.Descriptor newDescriptor, @Nullable TypedLambda<Device> onComplete) {
        checkCurrentThread();

        if(previousDevice.getDescriptor().type != newDescriptor.type) {
            throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device types must match", false);
        }

        if(!isReady(getHandle())) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE,0, "Not ready", false);
        }

        for(Device device : listAttachedDevices()) {
            if(device.getDescriptor().urn.equals(previousDevice.getDescriptor().urn)) {
                // The slot is read before the detach is queued. Detach then attach run in that
                // order on the executor. bindPreference is false, so the mixer does not pick a
                // slot. The new device is bound to the old slot on the main looper, if the old
                // device had one.
                String slot = getMixer().getDeviceBinding(previousDevice);
                detachDevice(previousDevice);
                attachDevice(newDescriptor, false, (attached) -> {
                    if(slot != null) {
                        getMixer().bind(attached, slot);
                    }
                    if(onComplete != null) {
                        onComplete.op(attached);
                    }
                });
                return;
            }
        }

        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached", false);
    }

    /** @publicdoc */
    public void exchangeDevices(Device.Descriptor previousDevice, Device.Descriptor newDescriptor, @Nullable TypedLambda<Device> onComplete) {
        checkCurrentThread();

        for(Device device : listAttachedDevices()) {
            // Devices are matched by urn, not by deviceId and type as in detachDevice.
            if(device.getDescriptor().urn.equals(previousDevice.urn)) {
                exchangeDevices(device, newDescriptor, onComplete);
                return;
            }
        }

        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached", false);
    }

    /** @publicdoc
     * Creates CustomImageSource and keeps it for the lifetime of the session for reuse.
     * It can be attached to the session and fed with custom modifiable images.
     */
    public SurfaceSource createImageInputSource() {
        checkCurrentThread();

        if(!isReady(getHandle())) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE,0, "Not ready", false);
        }

        // The source is kept in customSources by urn and in the device list, so detachDevice
        // releases it and release detaches it. It still has to be attached with
        // attachDevice(Device).
        CustomImageSource source = (CustomImageSource)createImageInputSource(handle, context);
        if(source == null) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR, 0, "Failed to create image input source", false);
        } else {
            synchronized(Session.this) {
                customSources.put(source.getDescriptor().urn, source);
            }
        }
        addDevice(source);
        return source;
    }

    /** @publicdoc
     * Creates CustomAudioSource and keeps it for the lifetime of the session for reuse.
     * It can be attached to the session and fed with custom audio buffers.
     * @param channels the number of channels
     * @param sampleRate the samplerate in Hz
     * @param format buffer format of input audio
     */
    public AudioDevice createAudioInputSource(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format) {
        checkCurrentThread();

        // There is no readiness check here. A null from native is reported as "Not ready".
        CustomAudioSource source = (CustomAudioSource)createAudioInputSource(handle);
        if(source == null) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        } else {
            synchronized(Session.this) {
                customSources.put(source.getDescriptor().urn, source);
            }
        }
        // The source is configured before it is returned, so callers receive it with channels,
        // rate and format already set.
        source.configure(channels, sampleRate, format);
        addDevice(source);
        return source;
    }

    /** @publicdoc
     * @return a view that can be used to preview the output of the current session
     *    (this view has aspect mode value set to @link Fit)
     */
    public ImagePreviewView getPreviewView() {
        checkCurrentThread(true);
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    /** @publicdoc
     * @param aspectMode aspect mode of the view
     * @return a view that can be used to preview the output of the current session
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        return getPreviewTextureView(aspectMode);
    }

    /** @publicdoc
     * @return a view that can be used to preview the output of the current session
     *    (this view has aspect mode value set to @link Fit)
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        checkCurrentThread(true);
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /** @publicdoc
     * @param aspectMode aspect mode of the view
     * @return a view that can be used to preview the output of the current session
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        ImagePreviewSurfaceView view = getPreviewSurfaceView(handle, context, aspectMode.value);
        if(view == null) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    /** @publicdoc
     * @return a view that can be used to preview the output of the current session
     *    (this view has aspect mode value set to @link Fit)
     */
    public ImagePreviewView getPreviewTextureView() {
        checkCurrentThread(true);
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /** @publicdoc
     * @param aspectMode aspect mode of the view
     * @return a view that can be used to preview the output of the current session
     */
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        // the preview dimensions are capped at 2048 pixels per side
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, a 1440x3200 display requests a 1440x2048 preview.
        ImagePreviewView view = getPreviewTextureView(handle,
            context,
            Math.min(displayMetrics.widthPixels, 2048),
            Math.min(displayMetrics.heightPixels, 2048),
            aspectMode.value
        );
        if(view == null) {
            throw new BroadcastException(exceptionSource, ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    private final static String exceptionSource = "BroadcastSession";

    /** @publicdoc */
    public Mixer getMixer() {
        checkCurrentThread(true);
        return mixer;
    }

    /** @publicdoc */
    public void release() {
        checkCurrentThread();

        // Repeat calls return here. isReleased also makes tasks still queued on the executor skip
        // their work.
        if(isReleased) return;
        isReleased = true;

        orientationManager.release();

        if(cameraDeviceCallback != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }
        if(audioDeviceCallback != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }

        // Orientation, device listeners and the mixer are released on the calling thread. Native
        // teardown is queued behind any pending executor tasks.
        mixer.release();

        Session.executor.submit(() -> {
            // Devices are detached before releaseImpl while the handle is still live. Removing
            // through the iterator avoids disturbing the loop.
            synchronized(Session.this) {
                Iterator<Device> iter = devices.iterator();
                while(iter.hasNext()) {
                    Device d = iter.next();
                    detachDeviceImpl(getHandle(), d);
                    iter.remove();
                }
            }

            // The handle is zeroed so releaseImpl is never repeated and getHandle returns 0
            // afterwards.
            if(handle != 0) {
                releaseImpl(handle);
                handle = 0;
            }

            unbindService();
            // setListener accepts the executor thread, so this call passes the thread check.
            setListener(null);
        });
    }

    /** @publicdoc */
    public void createSystemCaptureSources(Intent permissionGrantedIntent, Class<?> serviceClass, @Nullable Notification notification, @Nullable TypedLambda<List<Device>> onComplete) {
        checkCurrentThread();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The notification is required only on API 26 and later. Below that, null is accepted.
            if (notification == null) {
                throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Notification required for Android 26 and higher", false);
            }
        }

        if(!SystemCaptureService.class.isAssignableFrom(serviceClass)) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "serviceClass must extend from SystemCaptureService", false);
        }

        // These are stored before binding because onServiceConnected reads them.
        systemCapturePermissionGranted = permissionGrantedIntent;
        systemCaptureNotification = notification;
        onSystemCaptureServiceCreated = onComplete;

        Intent serviceIntent = new Intent(context, serviceClass);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // Whatever bindService returns, the binding is released only by unbindService.
        systemCaptureBound = true;
    }

    /** @publicdoc */
    public void stopSystemCapture() {
        unbindService();
    }

    /** @publicdoc */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @SuppressWarnings("unused")
    public void createSystemAudioSource(android.media.projection.MediaProjection projection, @Nullable TypedLambda<List<Device>> onComplete) {
        // There is no thread check. The work runs on the executor and the result is posted to the
        // main looper. Below API 29 the list passed to onComplete is empty.
        executor.submit(() -> {
            MediaProjection managedProjection = new MediaProjection(projection);

            ArrayList<Device> devices = new ArrayList<>(1);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                devices.add(createSystemAudioSource(getHandle(), context, managedProjection));
                addDevice(devices.get(0));
            }
            managedProjection.release();

            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(() -> {
                if (onComplete != null) {
                    onComplete.op(devices);
                }
            });
        });
    }

    /** @publicdoc */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @SuppressWarnings("unused")
    public Notification.Builder createServiceNotificationBuilder(String channelId, String channelTitle, Intent actionIntent) {
        checkCurrentThread();
        NotificationChannel channel = new NotificationChannel(channelId, channelTitle,
            NotificationManager.IMPORTANCE_HIGH);

        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        assert manager != null;
        manager.createNotificationChannel(channel);

        // Since Android 12 a PendingIntent must declare mutability. This one is immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
            0, actionIntent, PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, channelId)
                .setOngoing(true)
                .setContentIntent(contentIntent);
    }

    /** @publicdoc
     * @return session ID
     */
    @NonNull
    public String getSessionId() {
        checkCurrentThread();
        return getSessionId(getHandle());
    }
}
