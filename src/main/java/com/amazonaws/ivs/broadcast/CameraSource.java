/*
 * Wraps an Android Camera2 device as a video source whose frames go into a native input surface.
 * open() asks CameraManager to open the camera asynchronously, and cameraStateCallback.onOpened
 * then runs setupSession, which builds a preview request aimed at an input surface sized by
 * findCaptureSize. The session callback then starts a repeating request with a chosen frame-rate
 * range. The state field, the stopping flag, device and captureSession are shared between callers
 * and handler callbacks, and are guarded by this object's monitor. Static helpers turn camera ids
 * into descriptors and forward availability changes, and safelyCloseDevice is the one path that
 * closes the device.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * <p>
 * A device that takes images from a camera through the Camera2 API.
 * </p><p>
 * Call {@link Device#isValid} to determine if the camera is currently usable.
 * </p>
 */
public class CameraSource extends SurfaceSource {
    /*
     * Tracks the Camera2 device lifecycle: CLOSED until openCamera() is requested, OPENING until
     * the device reports it is opened, then OPEN.
     */
    private enum State {
        CLOSED,
        OPENING,
        OPEN
    }
    /**
     * Moves CLOSED to OPENING in open(), to OPEN in setupSession, and back to CLOSED only when
     * safelyCloseDevice finds a device to close.
     */
    private State state = State.CLOSED;

    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureBuilder;

    private CameraDevice device;
    private final Device.Descriptor deviceDescriptor;

    private final Handler mediaHandler;

    @Override
    void invalidate() {
        super.invalidate();
        // Closing also sets stopping, so an open still in flight closes its device as soon as
        // onOpened delivers it.
        safelyCloseDevice();
    }

    @Override
    public Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    CameraSource(Descriptor descriptor, Context context, Handler mediaHandler,
                 String tag, long handle)
    {
        super(context, null, null, mediaHandler, tag, handle);

        this.deviceDescriptor = descriptor;
        this.mediaHandler = mediaHandler;

        this.shouldRotateOnConfigurationChanges = true;
    }

    void setStageCaptureParameters(int publishFps, @Nullable BroadcastConfiguration.Vec2 publishSize,
                                   int appFps, @Nullable BroadcastConfiguration.Vec2 appSize)
    {
        // Resets to a 10 fps, 1280x720 baseline, then raises it with both requests. With
        // publishFps 15 and appFps 30 the result is 30 fps.
        captureFrameRate = 10;
        captureWidth = 1280;
        captureHeight = 720;
        captureIsForStages = true;
        applyStageCaptureParameters(publishFps, publishSize);
        applyStageCaptureParameters(appFps, appSize);

        /*
         * If the session is already configured, reapply the frame rate so the running capture
         * picks up the new parameters.
         */

        synchronized (this) {
            // Only the frame rate is reapplied to a live session; a new size takes effect only
            // when ensureInputSurface next creates a surface.
            if (state == State.OPEN && captureSession != null) {
                updateFpsAndRestartCapturingLocked();
            }
        }
    }

    private void applyStageCaptureParameters(int fps, @Nullable BroadcastConfiguration.Vec2 size) {
        /*
         * Keep the highest frame rate requested, and use a higher resolution if the requested
         * size needs it.
         */
        if (captureFrameRate < fps) {
            captureFrameRate = fps;
        }

        if (size == null) {
            return;
        }

        // Normalises to landscape. A 720x1280 request becomes width 1280 and height 720.
        int width = Math.max((int)size.x, (int)size.y);
        int height = Math.min((int)size.x, (int)size.y);
        // Both sides must be strictly larger. Against 1280x720, a 1280x720 request changes
        // nothing, while 1920x1080 replaces it.
        if (captureWidth < width && captureHeight < height) {
            captureWidth = width;
            captureHeight = height;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    synchronized int open() {

        Logging.w("Opening Camera: " + deviceDescriptor.friendlyName +
                ". Existing previews for other cameras will not display video until their corresponding cameras are opened.");

        // A repeated open while one is pending or done is a no-op that reports success.
        if (state == State.OPEN || state == State.OPENING) {
            return 0;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Cleared before the request so that the onOpened arriving later builds a session
            // instead of closing the device.
            stopping = false;
            cameraManager.openCamera(deviceDescriptor.deviceId, cameraStateCallback, mediaHandler);
            // Set only after openCamera returns without throwing. On CameraAccessException the
            // state stays CLOSED and -1 is returned.
            state = State.OPENING;
        } catch (CameraAccessException ex) {
            return -1;
        }

        return 0;
    }

    @Override
    public synchronized void setRotation(float rotation) {
        // Forwards the rotation to native code for this source's handle.
        setHandsetRotation(getHandle(), rotation);
    }

    static Descriptor[] getCameraDevices(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        PackageManager packageManager = context.getPackageManager();
        // This only logs; external cameras are still listed below.
        if (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
            Logging.w("External cameras are not supported on this device, not listing USB devices");
        }

        assert manager != null;
        String[] cameraIds = manager.getCameraIdList();
        ArrayList<Descriptor> results = new ArrayList<>();
        for (String id : cameraIds) {
            // Ids whose characteristics or sizes cannot be read yield null and are left out.
            Descriptor descriptor = getDescriptor(id, manager);
            if (descriptor != null) {
                results.add(descriptor);
            }
        }

        return results.toArray(new Descriptor[0]);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    static CameraManager.AvailabilityCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        CameraManager.AvailabilityCallback cb = new CameraManager.AvailabilityCallback() {

            @Override
            public void onCameraAvailable(@NonNull String cameraId) {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                assert cameraManager != null;
                Descriptor descriptor = getDescriptor(cameraId, cameraManager);
                if (descriptor != null)
                    callback.devicesAdded(new Descriptor[] { descriptor } );
            }
            @Override
            public void onCameraUnavailable(@NonNull String cameraId) {
                // Only id, urn and type are filled in, using the same "camera:" + id urn that
                // getDescriptor builds, so the removal can be matched to the device listed
                // earlier.
                Descriptor descriptor = new Descriptor();
                descriptor.deviceId = cameraId;
                descriptor.urn = "camera:" + cameraId;
                descriptor.type = Descriptor.DeviceType.CAMERA;
                callback.devicesRemoved(new Descriptor[]{ descriptor });
            }
        };
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.registerAvailabilityCallback(cb, handler);
        return cb;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    static void unregisterDeviceListener(Context context, CameraManager.AvailabilityCallback cb) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Must receive the same callback object that registerDeviceListener returned.
        cameraManager.unregisterAvailabilityCallback(cb);
    }

    private static Descriptor getDescriptor(String cameraId, CameraManager cameraManager) {
        Descriptor.StreamType[] streams = new Descriptor.StreamType[] { Descriptor.StreamType.IMAGE };
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            Descriptor.Position position;
            // Unboxing a missing LENS_FACING value throws NullPointerException, which the catch
            // below turns into a null descriptor.
            switch((int)characteristics.get(CameraCharacteristics.LENS_FACING)) {
                case CameraCharacteristics.LENS_FACING_BACK:
                    position = Descriptor.Position.BACK;
                    break;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    position = Descriptor.Position.FRONT;
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                default:
                    position = Descriptor.Position.UNKNOWN;

            }

            Descriptor descriptor = new Descriptor();

            // Probes with the non-stages strategy and a 1920x1080 limit, so the advertised pixel
            // size is at most 1080p area. A camera with no SurfaceTexture output sizes is dropped.
            Size scaler = findCaptureSize(cameraId, characteristics, false, 1920, 1080);
            if (scaler == null) {
                return null;
            }

            Logging.d(String.format(Locale.US, "CameraSource: getDescriptor: Using size %dx%d (%.2g)",
                    scaler.getWidth(), scaler.getHeight(),
                    (float)scaler.getWidth() / scaler.getHeight()));

            descriptor.deviceId = cameraId;
            descriptor.streams = streams;
            descriptor.position = position;
            // Uses the enum name, giving text such as "Camera BACK" or "Camera UNKNOWN".
            descriptor.friendlyName = "Camera " + position;
            descriptor.urn = "camera:" + cameraId;
            descriptor.cameraCharacteristics = characteristics;
            descriptor.type = Device.Descriptor.DeviceType.CAMERA;
            descriptor.pixelWidth = scaler.getWidth();
            descriptor.pixelHeight = scaler.getHeight();
            // A missing SENSOR_ORIENTATION throws here and also makes the descriptor null.
            descriptor.rotation = (float) Objects.requireNonNull(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            return descriptor;
        } catch (CameraAccessException | IllegalArgumentException | AssertionError | NullPointerException ex) {
            Logging.w(String.format(Locale.US, "Exception getting camera characteristics for %s", cameraId), ex);
            return null;
        }
    }

    @Nullable
    private static Size findCaptureSize(String cameraId, CameraCharacteristics characteristics, boolean isForStages,
                                        int requestedWidth, int requestedHeight) {
        try {
            StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // A missing stream map throws NullPointerException here, and the outer catch returns
            // null.
            Size[] validSizes = streamMap.getOutputSizes(SurfaceTexture.class);
            if (validSizes == null || validSizes.length == 0) {
                return null;
            }

            // Sort in descending order
            Arrays.sort(validSizes, (lhs, rhs) ->
                    -Integer.compare(lhs.getWidth()*lhs.getHeight(), rhs.getWidth()*rhs.getHeight()));

            Size targetSize = null;
            // Because the list is largest first, the first size is always taken, and then every
            // later size that still covers the request replaces it, leaving the smallest one that
            // fits. For sizes 1920x1080, 1280x720 and 640x480 with a 1280x720 request, the result
            // is 1280x720. If nothing covers the request, the largest size is kept.
            if (isForStages) {
                // Select the smallest target size, greater than or equal to requested size.
                for (Size size : validSizes) {
                    if (targetSize == null || ((size.getWidth() >= requestedWidth) && (size.getHeight() >= requestedHeight))) {
                        targetSize = size;
                    }
                }
            } else {
                // The largest size possible for the current aspect ratio (but no larger than requested).
                targetSize = new Size(1, 1);
                float curAspect = (float) targetSize.getWidth() / targetSize.getHeight();
                float reqAspect = (float) requestedWidth / requestedHeight;
                float reqArea = (requestedWidth) * (requestedHeight);
                for (Size size : validSizes) {
                    float candidateAspect = (float) size.getWidth() / size.getHeight();
                    int candidateArea = size.getWidth() * size.getHeight();
                    boolean shouldUse = Math.abs(reqAspect - candidateAspect) <= Math.abs(reqAspect - curAspect);
                    // With descending areas, the first qualifying size sets the area. Later sizes
                    // replace it only with the same area and an aspect at least as close. For a
                    // 1920x1080 request, 4032x3024 exceeds the area, 1920x1080 is taken, and
                    // 1440x1080 and 1280x720 are then rejected.
                    shouldUse = shouldUse && (candidateArea >= targetSize.getWidth() * targetSize.getHeight()) && (candidateArea <= reqArea);
                    if (shouldUse) {
                        targetSize = size;
                        curAspect = candidateAspect;
                    }
                }
            }
            return targetSize;
        } catch (Exception x) {
            Logging.w(String.format(Locale.US, "Exception getting camera capture sizes for %s", cameraId), x);
            return null;
        }
    }

    /**
     * Runs on mediaHandler once the device has opened. When a stop has been requested, the device
     * is closed and no session is built.
     */
    private synchronized void setupSession()
            throws CameraAccessException, IllegalArgumentException, IllegalStateException
    {
        // OPEN is set even on the stopping path, so that safelyCloseDevice moves it to CLOSED.
        state = State.OPEN;
        if (stopping) {
           safelyCloseDevice();
           return;
        }

        captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        Surface inputSurface = ensureInputSurface();
        if (inputSurface == null) {
            Logging.w("Failed to create input surface for camera");
            // Leaves the device open with no session; nothing retries here.
            return;
        }

        captureBuilder.addTarget(inputSurface);
        // A null handler makes Camera2 deliver session callbacks on the current thread's looper,
        // which here is mediaHandler's, because onOpened runs there.
        device.createCaptureSession(Collections.singletonList(inputSurface), sessionStateCallback, null);
    }

    @Nullable
    private synchronized Surface ensureInputSurface() {
        // An existing surface is reused as is, so later changes to capture size do not resize it.
        Surface surface = getInputSurface();
        if (surface != null) {
            return surface;
        }

        // Find out what capture size we can do on this device
        Size scaler = findCaptureSize(deviceDescriptor.deviceId, deviceDescriptor.cameraCharacteristics,
                captureIsForStages, captureWidth, captureHeight);
        if (scaler == null) {
            return null;
        }

        Logging.d(String.format(Locale.US, "CameraSource: creating input surface requested = %dx%d, actual = %dx%d",
                captureWidth, captureHeight, scaler.getWidth(), scaler.getHeight()));
        // Native code creates the surface for this handle, and getInputSurface then returns it. It
        // may still return null, which setupSession treats as failure.
        createInputSurface(handle, scaler.getWidth(), scaler.getHeight());

        return getInputSurface();
    }

    /**
     * Also marks the source as stopping, so an onOpened arriving afterwards closes the device and
     * builds no session.
     */
    private synchronized void safelyCloseDevice() {
        stopping = true;
        // Dropping the session reference stops setStageCaptureParameters from pushing requests to
        // it.
        captureSession = null;
        if (device != null) {
            device.close();
            device = null;
            // The state changes only when a device was held. Calling this with no device sets
            // stopping but leaves the state alone.
            state = State.CLOSED;

            // The input surface is destroyed on the media handler's thread.
            if (Looper.myLooper() == mediaHandler.getLooper()) {
                destroyInputSurface(handle);
            } else {
                mediaHandler.post(() -> {
                    synchronized (this) {
                        // Skip if the camera was fully reopened before this ran.
                        if (state == State.CLOSED || state == State.OPENING) {
                            destroyInputSurface(handle);
                        }
                    }
                });
            }
        }
    }

    /**
     * Callers must hold this object's monitor, as both the stage-parameter path and onConfigured
     * do.
     */
    private void updateFpsAndRestartCapturingLocked() {
        try {
            // Camera properties
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            CameraCharacteristics characteristics = deviceDescriptor.cameraCharacteristics;
            Range<Integer>[] frameRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            Range<Integer> exactRange = null;
            for (Range<Integer> range : frameRanges) {
                // Range bounds are Integer, but comparing against the int field unboxes them, so
                // this compares values.
                if (range.getLower() == captureFrameRate && range.getUpper() == captureFrameRate) {
                    exactRange = range;
                    break;
                }
            }

            // If exact fps is not found, fall back to a wider range whose upper bound reaches the requested fps.
            if (exactRange == null) {
                exactRange = new Range<>(captureFrameRate, captureFrameRate);
                for (Range<Integer> range : frameRanges) {
                    if (Math.abs(range.getUpper() - range.getLower()) >= Math.abs(exactRange.getUpper() - exactRange.getLower())) {
                        if (range.getUpper() >= exactRange.getUpper()) {
                            exactRange = range;
                        }
                    }
                }
            }
            Logging.d(String.format(Locale.US, "CameraSource: Using fps range %d->%d",
                    exactRange.getLower(), exactRange.getUpper()));
            captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, exactRange);

            // Resume capturing
            captureSession.setRepeatingRequest(captureBuilder.build(), null, mediaHandler);
        } catch(Exception x) {
            // A failure here leaves the session without a new repeating request.
            Logging.e("Caught " + x);
        }
    }

    private native void setHandsetRotation(long handle, float rotation);
    private native void createInputSurface(long handle, int width, int height);
    private native void destroyInputSurface(long handle);

    /**
     * Set by every close and cleared only by open(). It decides whether onOpened builds a session
     * or closes the device.
     */
    private boolean stopping = false;
    /**
     * These defaults drive the surface size and frame rate unless setStageCaptureParameters
     * replaced them beforehand.
     */
    private int captureFrameRate = 30;
    private int captureWidth = 1920;
    private int captureHeight = 1080;
    /**
     * Selects the smallest-covering size strategy in findCaptureSize instead of the
     * aspect-matching one.
     */
    private boolean captureIsForStages = false;

    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            synchronized (CameraSource.this) {
                // Stored under the monitor before the first repeating request, so that later
                // frame-rate changes can reach this session.
                captureSession = session;
                updateFpsAndRestartCapturingLocked();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Logging.e("Camera Configuration failed");
        }
    };

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Held before setupSession so that setupSession can use it, or close it if a stop came
            // in meanwhile.
            device = camera;

            try {
                setupSession();
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logging.d("CameraCaptureSession Caught exception " + e);
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Logging.d("Camera closed");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Logging.d("Camera disconnected");
            // Like onError, this can come instead of onOpened.
            device = camera;
            safelyCloseDevice();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Logging.e(String.format(Locale.US, "Camera error %d", error));
            // The error can come instead of onOpened, so the camera is held here to be closed.
            device = camera;
            // The close is posted rather than run inline, so it runs later on mediaHandler's
            // thread.
            mediaHandler.post(() -> safelyCloseDevice());
        }
    };
}
