/*
 * A two-method listener for device additions and removals, each given as an array of descriptors.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Receives the descriptors of devices that the platform reports as added or removed.
 */
interface DevicesChangedCallback {
    void devicesAdded(Device.Descriptor[] added);
    void devicesRemoved(Device.Descriptor[] removed);
}
