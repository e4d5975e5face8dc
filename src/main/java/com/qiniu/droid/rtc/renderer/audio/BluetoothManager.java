/*
 * Tracks a Bluetooth headset and the SCO audio link to it, keeping one state field in step with
 * three inputs: the public calls, the headset profile proxy callbacks, and a receiver for
 * headset-connection and SCO-audio broadcasts, plus a 4000 ms timeout on the main looper. start()
 * requests the profile proxy, and onServiceConnected later stores it. updateDevice() then picks a
 * connected device, after which startScoAudio() can run, and stop() undoes start(). Only
 * updateDevice() ever sets HEADSET_AVAILABLE, and startScoAudio() refuses any other state, so SCO
 * cannot be requested before a device has been found. The caller's listener is told about service,
 * connection and SCO changes.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.qiniu.droid.rtc.utils.AppUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.List;

/**
 * BluetoothManager manages the Bluetooth headset profile and the SCO audio
 * connection. It starts in the UNINITIALIZED state and moves to the
 * HEADSET_UNAVAILABLE state once start() succeeds. startScoAudio() moves
 * the HEADSET_AVAILABLE state to SCO_CONNECTING and starts a timer. The
 * state becomes SCO_CONNECTED when SCO audio is reported as connected;
 * otherwise SCO audio is stopped when the timer fires.
 */
public class BluetoothManager {

    /**
     * onScoStateChanged comes from the SCO broadcast or the timeout. onHeadsetConnectionChanged
     * comes from headset connection broadcasts. onHeadsetServiceChanged comes from the profile
     * proxy callbacks.
     */
    public interface BluetoothStateListener {
        void onScoStateChanged(boolean connected);

        void onHeadsetConnectionChanged(boolean connected);

        void onHeadsetServiceChanged(boolean hasService);
    }

    /**
     * Only constructs the manager. Nothing is registered or requested until start().
     */
    public static BluetoothManager create(Context context, BluetoothStateListener listener) {
        return new BluetoothManager(context, listener);
    }

    public BluetoothState getState() {
        return state;
    }

    public String getDeviceName() {
        // The empty string covers two cases: no selected device, and a SecurityException from
        // getName(), which is logged.
        try {
            if (device == null) {
                return "";
            }
            return device.getName();
        } catch (SecurityException ex) {
            Logger.error("RTCBluetoothManager", "exception: " + ex.getMessage());
        }
        return "";
    }

    public boolean isBluetoothEnabled() {
        // False when start() never obtained an adapter or stop() has cleared it.
        return (bluetoothAdapter != null) ? bluetoothAdapter.isEnabled() : false;
    }

    public boolean hasHeadset() {
        return headset != null;
    }

    public boolean isHeadsetConnected() {
        // Asks the profile for the live connection state of the selected device rather than
        // relying on the cached state field.
        return (headset != null && device != null) ? (headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) : false;
    }

    public void start() {
        Logger.info("RTCBluetoothManager", "start...");
        // The legacy BLUETOOTH permission is only checked below Android 12 or for apps targeting an older SDK
        boolean targetsAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
        if (!targetsAndroid12 && !AppUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            Logger.warn("RTCBluetoothManager", "Process (pid=" + Process.myPid() + ") " + "BLUETOOTH " + AppUtils.hasPermission(context, Manifest.permission.BLUETOOTH) + " API " + Build.VERSION.SDK_INT + " TARGET " + context.getApplicationInfo().targetSdkVersion);
            return;
        }

        // start() only proceeds from UNINITIALIZED. Every early return after this check leaves the
        // state there, so a failed start can be tried again.
        if (state != BluetoothState.UNINITIALIZED) {
            Logger.warn("RTCBluetoothManager", "Invalid BT state");
            return;
        }
        headset = null;
        device = null;
        // The adapter is kept even if a later check fails. In that case stop() calls
        // stopScoAudio() but returns before unregistering, because the state is still
        // UNINITIALIZED.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.warn("RTCBluetoothManager", "Device does not support Bluetooth");
            return;
        }

        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Logger.warn("RTCBluetoothManager", "Bluetooth SCO audio is not available off call");
            return;
        }

        // The proxy arrives asynchronously in onServiceConnected, so headset is still null when
        // start() returns, and updateDevice() does nothing until then.
        if (!requestHeadsetProfile(context, profileListener, BluetoothProfile.HEADSET)) {
            Logger.warn("RTCBluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
            return;
        }

        IntentFilter bluetoothHeadsetFilter = new IntentFilter();
        bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothHeadsetFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The receiver is live before the state leaves UNINITIALIZED. Any broadcast delivered in
        // that gap is dropped by the receiver's UNINITIALIZED check.
        registerReceiver(headsetReceiver, bluetoothHeadsetFilter);
        state = BluetoothState.HEADSET_UNAVAILABLE;
        Logger.info("RTCBluetoothManager", "start done: BT state=" + state);
    }

    public void stop() {
        Logger.info("RTCBluetoothManager", "stop: BT state=" + state);
        // No adapter means start() never got as far as obtaining one, or stop() already ran, so
        // there is nothing to tear down.
        if (bluetoothAdapter == null) {
            return;
        }

        // SCO is stopped before the state is reset, so stopScoAudio() still sees SCO_CONNECTING or
        // SCO_CONNECTED and acts on it.
        stopScoAudio();
        if (state == BluetoothState.UNINITIALIZED) {
            return;
        }

        // Teardown order is: stop receiving broadcasts, drop any pending timeout, then close the
        // proxy. The final UNINITIALIZED state makes any late profile callback close its proxy and
        // return.
        unregisterReceiver(headsetReceiver);
        cancelScoTimeout();
        if (headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        bluetoothAdapter = null;
        device = null;
        state = BluetoothState.UNINITIALIZED;
        Logger.info("RTCBluetoothManager", "stop done: BT state=" + state);
    }

    public boolean startScoAudio() {
        Logger.debug("RTCBluetoothManager", "startScoAudio()");
        // Only HEADSET_AVAILABLE qualifies. A true result means the request was issued, not that
        // audio is connected; that is confirmed later by the SCO broadcast or the timeout.
        if (state != BluetoothState.HEADSET_AVAILABLE) {
            Logger.warn("RTCBluetoothManager", "BT SCO connection fails - no headset available");
            return false;
        }

        Logger.debug("RTCBluetoothManager", "Starting Bluetooth SCO and waits for ACTION_SCO_AUDIO_STATE_UPDATED...");
        state = BluetoothState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        // Without this timer, a broadcast that never arrives would leave the state stuck in
        // SCO_CONNECTING.
        scheduleScoTimeout();
        Logger.info("RTCBluetoothManager", "startScoAudio done: BT state=" + state + ", SCO is on: " + isScoOn());
        return true;
    }

    public void stopScoAudio() {
        Logger.debug("RTCBluetoothManager", "stopScoAudio(): BT state=" + state + ", SCO is on: " + isScoOn());
        // Acts if the state shows SCO in progress or the AudioManager reports SCO on, so it also
        // turns off SCO that the state does not know about. With HEADSET_AVAILABLE and SCO off it
        // returns at once, so repeated calls do nothing.
        if (state != BluetoothState.SCO_CONNECTING && state != BluetoothState.SCO_CONNECTED && !isScoOn()) {
            return;
        }

        cancelScoTimeout();
        audioManager.stopBluetoothSco();
        // Clears the SCO routing flag as well as stopping the link, matching the
        // setBluetoothScoOn(true) done when SCO connects.
        audioManager.setBluetoothScoOn(false);
        // SCO_DISCONNECTING is left only by updateDevice(), a SCO-disconnected broadcast, a
        // profile service disconnect, or stop(). A manager that never finished start() stays
        // UNINITIALIZED, so stop() does not release what start() never set up.
        if (state != BluetoothState.UNINITIALIZED) {
            state = BluetoothState.SCO_DISCONNECTING;
        }
        Logger.debug("RTCBluetoothManager", "stopScoAudio done: BT state=" + state + ", SCO is on: " + isScoOn());
    }

    public void updateDevice() {
        // Needs a started manager and a bound headset proxy. Otherwise the state is left as it is.
        if (state == BluetoothState.UNINITIALIZED || headset == null) {
            return;
        }

        Logger.info("RTCBluetoothManager", "updateDevice()");
        List<BluetoothDevice> devices = null;
        try {
            // A SecurityException is logged and treated like an empty list.
            devices = headset.getConnectedDevices();
        } catch (SecurityException ex) {
            Logger.error("RTCBluetoothManager", "error: " + ex.getMessage());
        }
        // Only the first connected device is used; with two headsets connected, index 0 is chosen.
        // The state is overwritten whatever it was, so calling this while SCO_CONNECTED sets it to
        // HEADSET_AVAILABLE.
        if (devices == null || devices.isEmpty()) {
            device = null;
            state = BluetoothState.HEADSET_UNAVAILABLE;
            Logger.debug("RTCBluetoothManager", "updateDevice done: BT state=" + state);
        } else {
            device = devices.get(0);
            state = BluetoothState.HEADSET_AVAILABLE;
            Logger.debug("RTCBluetoothManager", "updateDevice done: BT state=" + state + " device=" + getDeviceName());
        }
    }

    private AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private boolean requestHeadsetProfile(Context context, BluetoothProfile.ServiceListener listener, int profileType) {
        return bluetoothAdapter.getProfileProxy(context, listener, profileType);
    }

    private static final int BLUETOOTH_SCO_TIMEOUT_MS = 4000;

    private final Context context;
    private final BluetoothProfile.ServiceListener profileListener;
    private final BroadcastReceiver headsetReceiver;
    private final AudioManager audioManager;
    private final Handler handler;

    /**
     * volatile, so a write on one thread is visible to reads on other threads. The other mutable
     * fields have no such guarantee.
     */
    private volatile BluetoothState state;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset headset;
    private BluetoothDevice device;
    private final BluetoothStateListener listener;

    /**
     * One shared instance, so removeCallbacks() in cancelScoTimeout() removes exactly the timeout
     * that scheduleScoTimeout() posted.
     */
    private final Runnable scoTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onScoTimeout();
        }
    };

    private BluetoothManager(Context context, BluetoothStateListener listener) {
        this.context = context;
        // Because the handler uses the main looper, the timeout always runs on the main thread,
        // whatever thread called startScoAudio().
        handler = new Handler(Looper.getMainLooper());
        audioManager = getAudioManager(context);
        state = BluetoothState.UNINITIALIZED;
        profileListener = new BluetoothProfileListener();
        headsetReceiver = new HeadsetBroadcastReceiver();
        this.listener = listener;
    }

    private void scheduleScoTimeout() {
        handler.postDelayed(scoTimeoutRunnable, BLUETOOTH_SCO_TIMEOUT_MS);
    }

    private void cancelScoTimeout() {
        handler.removeCallbacks(scoTimeoutRunnable);
    }

    /**
     * Fallback for when no SCO-connected broadcast arrives within 4000 ms: instead of waiting, it
     * asks the headset profile directly whether audio is connected.
     */
    private void onScoTimeout() {
        Logger.debug("RTCBluetoothManager", "bluetoothTimeout()");
        if (state == BluetoothState.UNINITIALIZED || headset == null) {
            return;
        }

        Logger.info("RTCBluetoothManager", "bluetoothTimeout: BT state=" + state + ", SCO is on: " + isScoOn());
        // Only acts while still connecting. A connected broadcast cancels the timer, and
        // stopScoAudio() moves the state to SCO_DISCONNECTING.
        if (state != BluetoothState.SCO_CONNECTING) {
            return;
        }

        boolean scoConnected = false;
        // Also replaces the selected device with the first connected one before checking whether
        // its audio link is up.
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.size() > 0) {
            device = devices.get(0);
            if (headset.isAudioConnected(device)) {
                scoConnected = true;
            }
        }

        if (scoConnected) {
            state = BluetoothState.SCO_CONNECTED;
            if (listener != null) {
                listener.onScoStateChanged(true);
            }
        } else {
            Logger.error("RTCBluetoothManager", "BT failed to connect after timeout");
            // stopScoAudio() leaves the state at SCO_DISCONNECTING, so updateDevice() is needed
            // before another startScoAudio().
            stopScoAudio();

            if (listener != null) {
                listener.onScoStateChanged(false);
            }
        }
        Logger.info("RTCBluetoothManager", "bluetoothTimeout done: BT state=" + state);
    }

    private boolean isScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    private class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
        /**
         * Stores the proxy but sets neither device nor state. updateDevice() must run after this
         * to reach HEADSET_AVAILABLE.
         */
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.debug("RTCBluetoothManager", "BluetoothServiceListener - onServiceConnected()");
            // The proxy is closed while UNINITIALIZED, so a callback arriving after stop() leaves
            // headset null and no profile binding open.
            if (profile != BluetoothProfile.HEADSET || state == BluetoothState.UNINITIALIZED) {
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                }
                return;
            }

            headset = (BluetoothHeadset) proxy;
            if (listener != null) {
                listener.onHeadsetServiceChanged(true);
            }
        }

        public void onServiceDisconnected(int profile) {
            Logger.debug("RTCBluetoothManager", "BluetoothServiceListener - onServiceDisconnected()");
            if (profile != BluetoothProfile.HEADSET || state == BluetoothState.UNINITIALIZED) {
                return;
            }

            Logger.info("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected: BT state=" + state);
            // SCO is stopped while headset is still set, then the proxy, device and state are
            // cleared together.
            stopScoAudio();
            headset = null;
            device = null;
            state = BluetoothState.HEADSET_UNAVAILABLE;
            if (listener != null) {
                listener.onHeadsetServiceChanged(false);
            }
            Logger.info("RTCBluetoothManager", "onServiceDisconnected done: BT state=" + state);
        }
    }

    private class HeadsetBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Logger.debug("RTCBluetoothManager", "BluetoothHeadsetBroadcastReceiver - onReceive()");
            if (state == BluetoothState.UNINITIALIZED) {
                return;
            }

            String action = intent.getAction();
            // This local int shadows the state field. The manager's own state is reached only
            // through BluetoothManager.this.state below.
            int state;
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as disconnected. CONNECTING and DISCONNECTING values
                // match neither branch and are ignored.
                state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                Logger.debug("RTCBluetoothManager", "BluetoothHeadsetBroadcastReceiver. BT state: " + BluetoothManager.this.state);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    if (listener != null) {
                        listener.onHeadsetConnectionChanged(true);
                    }
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Only SCO is stopped here. The device and proxy are kept, and
                    // isHeadsetConnected() still queries the profile live.
                    stopScoAudio();
                    if (listener != null) {
                        listener.onHeadsetConnectionChanged(false);
                    }
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra counts as disconnected. SCO_AUDIO_STATE_CONNECTING matches
                // neither branch.
                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                Logger.debug("RTCBluetoothManager", "BluetoothHeadsetBroadcastReceiver. BT state: " + BluetoothManager.this.state + " Bluetooth sco state: " + state);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    cancelScoTimeout();
                    // The state is promoted only from SCO_CONNECTING, but the listener is told
                    // true in any state, for example when SCO comes up without startScoAudio().
                    audioManager.setBluetoothScoOn(true);
                    if (BluetoothManager.this.state == BluetoothState.SCO_CONNECTING) {
                        BluetoothManager.this.state = BluetoothState.SCO_CONNECTED;
                    }
                    if (listener != null) {
                        listener.onScoStateChanged(true);
                    }
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Logger.debug("RTCBluetoothManager", "+++ Bluetooth audio SCO is now disconnected");
                    // ACTION_SCO_AUDIO_STATE_UPDATED is a sticky broadcast, so registering in
                    // start() replays the last value at once. That replay must not stop SCO.
                    if (isInitialStickyBroadcast()) {
                        Logger.debug("RTCBluetoothManager", "Ignore SCO_AUDIO_STATE_DISCONNECTED initial sticky broadcast.");
                        return;
                    }
                    stopScoAudio();
                    // Overwrites the SCO_DISCONNECTING set by stopScoAudio(). The device stays
                    // selected, but updateDevice() must run again before SCO can restart.
                    BluetoothManager.this.state = BluetoothState.HEADSET_UNAVAILABLE;
                    if (listener != null) {
                        listener.onScoStateChanged(false);
                    }
                }
            }
            Logger.debug("RTCBluetoothManager", "onReceive done: BT state=" + BluetoothManager.this.state);
        }
    }
}
