/*
 * Enum of the Bluetooth headset handling states, declared as plain constants with no fields or
 * behaviour.
 */
package com.qiniu.droid.rtc.renderer.audio;

/**
 * States of BluetoothManager: UNINITIALIZED until start(), then HEADSET_UNAVAILABLE or
 * HEADSET_AVAILABLE, and the SCO states while a SCO link is set up or torn down.
 */
public enum BluetoothState {
    UNINITIALIZED,
    HEADSET_UNAVAILABLE,
    HEADSET_AVAILABLE,
    SCO_DISCONNECTING,
    SCO_CONNECTING,
    SCO_CONNECTED
}
