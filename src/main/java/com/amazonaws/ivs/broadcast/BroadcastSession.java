package com.amazonaws.ivs.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

@SuppressWarnings("JniMissingFunction")
public class BroadcastSession extends Session implements Releasable {
    static {
        // Loads the native library when the class initializes, before any native method here can
        // run.
        Platform.loadBroadcastLibrary();
    }

    private Listener listener;

    public enum State {
        /**
         * Session has an invalid configuration. Calling start() at this point will (synchronously)
         * throw an IllegalArgumentException.
         */
        INVALID,
        /**
         * No broadcast is in progress, start() has not yet been called or an error has
         * occurred (ERROR will be dispatched via BroadcastSession.Listener.onError)
         */
        DISCONNECTED,
        /**
         * Connecting to the ingest, but has not yet successfully connected.
         */
        CONNECTING,
        /**
         * Connected to the ingest and streaming audio/video is sent to ingest server.
         */
        CONNECTED,
        /**
         * An error occurred which has caused the broadcast to stop.  (A call to stop after this point won't be necessary)
         */
        ERROR,
    }

    public enum RetryState {
        /**
         * No retries are happening.
         */
        NOT_RETRYING,
        /**
         * Waiting for a connection to become available before attempting to retry.
         */
        WAITING_FOR_INTERNET,
        /**
         * Waiting for an exponential backoff time before attempting to retry.
         */
        WAITING_FOR_BACKOFF_TIMER,
        /**
         * Resending SRT handshake. This may time out, or fail with an error.
         */
        RETRYING,
        /**
         * The retry was successful. A new session has been started.
         */
        SUCCESS,
        /**
         * The retry failed.
         *
         * This state is preceded by an error callback of type ERROR_MAX_RETRY_ATTEMPTS_REACHED.
         *
         * The API client may attempt manual retries by calling `stop()` followed by `start()`.
         */
        FAILURE
    }

    /**
     * Retrieves the version of the broadcast library.
     */
    @NonNull
    @SuppressWarnings("WeakerAccess") // public API
    public native static String getVersion();

    /**
     * Retrieves build information for the broadcast library.
     */
    @NonNull
    @SuppressWarnings("unused") // public API
    public static String getBuildInfo() { return "stagesIvs release"; }

    /**
     * Only onStateChanged and onError are abstract. Every other callback defaults to a no-op.
     */
    public abstract static class Listener extends Session.SessionListener {

        /**
         * Notification when an analytics event occurs
         */
        @Override
        public void onAnalyticsEvent(@NonNull String name, @NonNull String details) {}

        /**
         * Notification when the broadcast state has changed.
         * @param newState The new state of the broadcast session.
         */
        public abstract void onStateChanged(@NonNull State newState);

        /**
         * Notification when an exception occurs.
         * @param exception The exception that occurred.
         */
        @Override
        public abstract void onError(@NonNull BroadcastException exception);

        /**
         * Notification when a new Device is detected.
         * @param descriptor Descriptor for the newly attached Device.
         */
        @Override
        public void onDeviceAdded(@NonNull Device.Descriptor descriptor) {}

        /**
         * Notification when a previously active Device has been removed. This corresponds to the
         * physical device being unplugged or otherwise removed from the runtime.
         * @param descriptor Descriptor for the recently removed Device.
         */
        @Override
        public void onDeviceRemoved(@NonNull Device.Descriptor descriptor) {}

        /**
         * Callback hinting at network conditions for a broadcast session.
         * @param quality quality level for bandwidth
         */
        public void onBroadcastQualityChanged(double quality) {}

        /**
         * Callback hinting at how the network is handling a stream.
         * @param value The network health as a value between 0 and 1
         */
        public void onNetworkHealthChanged(double value) {}

        /**
         * Callback with statistics that are updated periodically, such as bytes sent or current
         * bitrate.
         * @param statistics Statistics that are updated periodically
         */
        public void onTransmissionStatsChanged(TransmissionStats statistics) {}

        /**
         * Notification when the state of the auto reconnect system has changed.
         *
         * Only called when `BroadcastConfiguration.autoReconnect` is enabled.
         *
         * @param newState The new state of the auto reconnect system
         */
        public void onRetryStateChanged(@NonNull RetryState newState) {}
    }

    /**
     * Constructor to create a new broadcast session.  Devices count be empty array or full set of devices if necessary.
     * @param listener Listener to get callbacks as state is updated.
     * @param configuration Broadcast configuration, must not be null.
     * @param startDevices Array of devices to attach to the session before starting an ingest.
     */
    public BroadcastSession(@NonNull Context context, @Nullable Listener listener, @NonNull BroadcastConfiguration configuration, @Nullable Device.Descriptor[] startDevices) {
        super(context, listener);

        this.listener = listener;

        // The level name is passed lowercased; for example, LogLevel.WARNING becomes "warning".
        // The returned handle is stored before any readiness check.
        this.handle = instantiate(context, context.getPackageName(), configuration, configuration.logLevel.toString().toLowerCase(Locale.ROOT));

        // Runs whether or not instantiation produced a usable handle.
        initMixer();

        // On failure the constructor returns without attaching devices or registering device
        // callbacks. After that, start() and recommendedVideoSettings throw ERROR_INVALID_STATE.
        if (!isReady()) {
            Logging.e("JNI instantiation failed");
            return;
        }

        // A null array means no devices. Each device is attached without a completion callback,
        // and all of them before the device callbacks are set up.
        if (startDevices != null)
            for (Device.Descriptor desc : startDevices)
                attachDevice(desc, null);

        initDeviceCallbacks();
    }

    /**
     * Keeps the local listener in step with the base class, since checkCurrentThread reports
     * wrong-thread errors through this field.
     */
    public void setListener(Listener listener) {
        super.setListener(listener);
        this.listener = listener;
    }

    /**
     * Start ingesting audio/video.
     * @param streamUrl The URL for the RTMPS/SRT ingest.
     * @param streamKey The streamKey for the stream being ingested.
     */
    public void start(String streamUrl, String streamKey) {
        // The thread check comes first, so a call from another thread is reported as
        // ERROR_WRONG_THREAD even when the session is not ready.
        checkCurrentThread();

        if (!isReady())
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);

        startImpl(getHandle(), streamUrl, streamKey);
    }

    /** Stop sending audio/video and shutdown the ingest. */
    public void stop() {
        // Follows the same thread rule as start(). Only the thread check runs first; there is no
        // readiness check here.
        checkCurrentThread();

        stopImpl(getHandle());
    }

    /**
     * Initiate a test to find the recommended video settings for the session.  A BroadcastSessionTest object is returned.  It can have a BroadcastSessionTest.Result listener passed in order to get partial results as they occcur.
     *
     * @see com.amazonaws.ivs.broadcast.BroadcastSessionTest
     * @param streamUrl The URL for the RTMPS ingest.
     * @param streamKey The streamKey for the stream being ingested.
     * @param onNewResult Listener when new results are available
     * @return A BroadcastSessionTest object is returned from this call.  It can be used to get the results of the call or to cancel it. Null is returned if the test cannot start
     */
    @Nullable
    @SuppressWarnings({"unused", "WeakerAccess"}) // public API
    public BroadcastSessionTest recommendedVideoSettings(String streamUrl, String streamKey, TypedLambda<BroadcastSessionTest.Result> onNewResult) {
        checkCurrentThread();

        // The test runs for 8 seconds by default.
        return recommendedVideoSettings(streamUrl, streamKey, 8.0, onNewResult);
    }

    /**
     * Initiate a test to find the recommended video settings for the session.  A BroadcastSessionTest object is returned.  It can have a BroadcastSessionTest.Result listener passed in order to get partial results as they occcur.
     *
     * @see com.amazonaws.ivs.broadcast.BroadcastSessionTest
     * @param streamUrl The URL for the RTMPS ingest.
     * @param streamKey The streamKey for the stream being ingested.
     * @param seconds The duration of the test
     * @param onNewResult Listener when new results are available
     * @return A BroadcastSessionTest object is returned from this call.  It can be used to get the results of the call or to cancel it. Null is returned if the test cannot start
     */
    @SuppressWarnings({"SameParameterValue", "unused"}) // public API
    @Nullable
    public BroadcastSessionTest recommendedVideoSettings(String streamUrl, String streamKey, double seconds, TypedLambda<BroadcastSessionTest.Result> onNewResult) {
        checkCurrentThread();

        if (!isReady())
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);

        BroadcastSessionTest test = recommendedVideoSettingsImpl(handle, streamUrl, streamKey, seconds);
        // A null result means the test could not start, so no listener is attached.
        if (test != null)
            test.attachListener(onNewResult);
        return test;
    }

    /**
     * Sends timed metadata encoded to the provided ivs:// URI.
     * This function is only supported for RTMPS ingest endpoints.
     *
     * This function is not available for SRT ingest endpoints.
     *
     * @param metadataText ASCII string which represents a URI of the format: `ivs://${namespace}`.
     * @return true if call is successful
     */
    @SuppressWarnings({"unused"}) // public API
    public boolean sendTimedMetadata(@NonNull String metadataText) {
        checkCurrentThread();
        // Returns the native result. False means the metadata was not sent.
        return sendTimedMetadata(getHandle(), metadataText);
    }

    /**
     * Accepts the creating thread, and the executor thread only when allowExecutorThread is true.
     * On any other thread, a ready broadcast is stopped first, then ERROR_WRONG_THREAD is raised.
     * The error goes to the listener when one is set and is thrown otherwise. The method is
     * synchronized, so concurrent wrong-thread calls are handled one at a time.
     */
    @Override
    synchronized void checkCurrentThread(boolean allowExecutorThread)
    {
        long threadId = Thread.currentThread().getId();
        if ((threadId == targetThreadId) || (allowExecutorThread && threadId == executorThreadId))
            return;

        if(isReady(handle))
            stopImpl(handle);

        BroadcastException ex = new BroadcastException("BroadcastSession", ErrorType.ERROR_WRONG_THREAD, 0, "Broadcast API called from a thread other than the one it was created on", true);

        if (listener != null)
            listener.onError(ex);
        else
            throw ex;
    }

    private native void startImpl(long handle, String streamUrl, String streamKey);
    private native void stopImpl(long handle);

    private native long instantiate(Context context, String packageName, BroadcastConfiguration configuration, String logLevel);
    private native BroadcastSessionTest recommendedVideoSettingsImpl(long handle, String url, String key, double seconds);
    private native boolean sendTimedMetadata(long handle, String metadataText);

    @Override
    native void releaseImpl(long handle);
}
