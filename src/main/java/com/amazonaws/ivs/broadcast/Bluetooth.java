/*
 * Keeps all of its state in static fields guarded by the class lock: one callback, one broadcast
 * receiver, and the urn the link was opened for. Discovery and activation both call listenForSco
 * first, so the receiver exists before a link can change state. Activation then checks that SCO
 * can run outside a call, and only then records activeUrn and starts the link. A disconnect closes
 * the link only when the departing urn matches activeUrn, so losing some other Bluetooth
 * microphone leaves an open link alone.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Bluetooth microphones record through an SCO link, which the platform's audio service opens on
 * request. This class opens the link for a Bluetooth microphone a session attaches, closes it when
 * that microphone goes away, and reports the link's state to the one registered callback.
 */
final class Bluetooth {
    /**
     * Told when the SCO audio link connects or disconnects.
     */
    interface BluetoothScoConnectedCallback {
        void onBluetoothScoConnected();
        void onBluetoothScoDisconnected();
    }

    /**
     * Only one callback is held. Each register call replaces the previous one, and while it is
     * null, SCO changes are dropped.
     */
    private static BluetoothScoConnectedCallback scoCallback;
    /**
     * Becomes non-null when listenForSco first registers, which makes every later call to it
     * return early.
     */
    private static BroadcastReceiver scoReceiver;
    /**
     * The urn of the Bluetooth microphone the link was opened for, or null.
     */
    private static String activeUrn;

    private Bluetooth() {}

    /**
     * Overwrites any callback already held; earlier registrants are not told.
     */
    static synchronized void registerBluetoothScoConnectedCallback(BluetoothScoConnectedCallback callback) {
        scoCallback = callback;
    }

    /**
     * Clears whatever callback is held, whoever registered it.
     */
    static synchronized void deregisterBluetoothScoConnectedCallback() {
        scoCallback = null;
    }

    /**
     * A Bluetooth microphone appeared. From now on the SCO link's state is followed, so a link the
     * microphone brings up is reported.
     */
    static synchronized void onNewBluetoothDeviceDiscovered(Context context, Device.Descriptor descriptor) {
        // Discovery only starts listening and does not open a link, so a microphone that is merely
        // present causes no SCO connection.
        Logging.i("Bluetooth: microphone discovered " + descriptor.urn);
        listenForSco(context);
    }

    /**
     * A Bluetooth microphone went away. The link is closed if it was opened for that microphone.
     */
    @SuppressWarnings("deprecation") // stopBluetoothSco: setCommunicationDevice serves calls only
    static synchronized void onBluetoothDeviceDisconnected(Context context, Device.Descriptor descriptor) {
        Logging.i("Bluetooth: microphone disconnected " + descriptor.urn);
        // The null check stops a descriptor without a urn from matching. While no link is open,
        // activeUrn is null and equals is false, so nothing is stopped.
        if (descriptor.urn != null && descriptor.urn.equals(activeUrn)) {
            activeUrn = null;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Stops the link and turns SCO routing off, which reverses what activation turned on.
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * A session attached a Bluetooth microphone: the SCO link is opened so it can record.
     */
    @SuppressWarnings("deprecation") // startBluetoothSco: setCommunicationDevice serves calls only
    static synchronized void onBluetoothDeviceActivated(Context context, Device device) {
        listenForSco(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without off-call SCO the link is not started and activeUrn is left unchanged, so a later
        // disconnect of this device stops nothing.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Logging.w("Bluetooth: SCO is not available off call; " + device.getDescriptor().urn + " may not record");
            return;
        }
        Logging.i("Bluetooth: starting SCO for " + device.getDescriptor().urn);
        // Recorded before the link starts so the matching disconnect can find it. A second
        // activation overwrites the first urn.
        activeUrn = device.getDescriptor().urn;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * Registers, once, for the platform's SCO state broadcasts on the application context.
     */
    private static void listenForSco(Context context) {
        // Later calls return here, so only one receiver is registered no matter how many devices
        // appear.
        if (scoReceiver != null) {
            return;
        }
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state current at registration is not a change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // A missing extra reads as SCO_AUDIO_STATE_ERROR, which matches neither branch
                // below and is ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                BluetoothScoConnectedCallback callback;
                // The callback is copied under the class lock and called outside it, so it does
                // not hold the lock while it runs.
                synchronized (Bluetooth.class) {
                    callback = scoCallback;
                }
                if (callback == null) {
                    return;
                }
                // Any other state, such as connecting or error, produces no call.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    callback.onBluetoothScoConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    callback.onBluetoothScoDisconnected();
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Registering on the application context means the receiver is not tied to the lifetime of
        // the context that triggered discovery.
        Context appContext = context.getApplicationContext();
        // From API 33 an export flag can be passed. NOT_EXPORTED still receives system broadcasts
        // but not ones sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(scoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(scoReceiver, filter);
        }
    }
}
