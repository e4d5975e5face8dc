package com.amazonaws.ivs.broadcast;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A mixer to combine multiple device streams into session output streams.
 * Mixer class is the primary means of controlling how Devices are configured in combination.
 */
@SuppressWarnings("unused") /* accessed from native side */
public class Mixer {
    /**
     * Called before each native call. bind, unbind and transition pass true, and the others pass
     * false. What the flag means is defined by the lambda given to the constructor.
     */
    private TypedLambda<Boolean> checkThread;
    private long sessionHandle;

    /**
     * Transition ids start at 0 and go up by one on every call, whether or not a completion is
     * given.
     */
    private AtomicLong transactionId;
    /**
     * Maps a transition id to its completion. An entry leaves the map only when onComplete fires
     * for that id.
     */
    private HashMap<Long, Runnable> completion;

    /* Device Commands */

    /**
     * Binds the device to the specified slot. The slot must already exist.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param slotName Name for the slot to which this device is bound.
     * @param device Device to bind to the slot.
     * @return true: Device was bound to the slot.
     */
    public boolean bind(Device device, String slotName) {
        // A null device throws, while an invalid slot name only returns false.
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        if(!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(true);
        // Native code identifies the device by tag, urn and the ordinal of its type, so reordering
        // the type enum changes the integer that is sent.
        return bind(sessionHandle, device.getTag(), device.getDescriptor().urn, device.getDescriptor().type.ordinal(), slotName);
    }

    /**
     * Unbinds device from its slot without removing the slot.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param device Device to unbind from its slot.
     * @return true: Device was unbound from the slot.
     */
    public boolean unbind(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(true);
        return unbind(sessionHandle, device.getTag());
    }

    /**
     * Gets device binding (slot name) or null.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param device Device whose binding is looked up.
     * @return Slot name, or null if unbound.
     */
    @Nullable
    public String getDeviceBinding(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(false);
        return getDeviceBinding(sessionHandle, device.getTag());
    }
    /**
     * Gets slot bindings and their device parameters.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param slotName Name of the slot for slot bindings (device decorator).
     * @return The slot bindings, or an empty array if there are none or the name is invalid.
     */
    private String[] getSlotBindings(String slotName) {
        // An invalid name returns an empty array without the thread check or any native call.
        if(!BroadcastConfiguration.validateSlotName(slotName)) {
            return new String[]{};
        }
        checkThread.op(false);
        String[] bindings = getSlotBinding(sessionHandle, slotName);
        // A null result from native code becomes an empty array, so callers never receive null.
        if(bindings == null) {
            bindings = new String[] {};
        }
        return bindings;
    }

    /* Transitions */

    /**
     * Begins device state transition to the new Slot configuration in the specified time interval.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param slotName Name of the slot to transition (and its device).
     * @param finalState Desired final Slot configuration (position, size, rotation, etc.).
     *                   After the transition, the device and modifications will match this config.
     * @param durationSeconds interval over which the transition executes.
     * @param completed Called after when the transition is complete. Specifying null disables notification.
     * @return true: transition accepted for execution.
     */
    public boolean transition(String slotName, BroadcastConfiguration.Mixer.Slot finalState, double durationSeconds, @Nullable Runnable completed) {
        // Here the thread is checked before the slot name is validated, the reverse of bind and
        // removeSlot.
        checkThread.op(true);
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        long transactionId = this.transactionId.getAndIncrement();
        if (completed != null) {
            // Stored before the native call so the completion is in place by the time onComplete
            // arrives for this id.
            this.completion.put(transactionId, completed);
        }
        return transition(sessionHandle, slotName, finalState, durationSeconds, transactionId);
    }

    /* Slot Management */

    /**
     * Adds a new slot to the Mixer.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param slot Configuration of the slot to add.
     * @return true: slot was added.
     */
    public boolean addSlot(BroadcastConfiguration.Mixer.Slot slot) {
        checkThread.op(false);
        return addSlot(sessionHandle, slot);
    }

    /**
     * Removes a slot from the Mixer without regard to the state of the audio/video.
     * If a device is in the slot, it will be disconnected.
     * @note This call must be made from the same thread as all other Mixer methods.
     *
     * @param slotName Name of the slot to remove (its device, if any will also be disconnected).
     * @return true: slot was removed
     */
    public boolean removeSlot(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(false);
        return removeSlot(sessionHandle, slotName);
    }

    /**
     * Read-only property which returns the current slots.
     *
     * @return The current slots.
     */
    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        checkThread.op(false);
        return getSlots(sessionHandle);
    }

    /* Internal Implementation */

    Mixer(long sessionHandle, TypedLambda<Boolean> requireBroadcastThread) {
        this.sessionHandle = sessionHandle;
        this.checkThread = requireBroadcastThread;
        this.transactionId = new AtomicLong(0);
        this.completion = new HashMap<>();
    }

    @SuppressWarnings("unused") /* accessed from native side */
    private void onComplete(long id) {
        // Unknown ids are ignored. The callback runs before its entry is removed, so a second
        // onComplete for the same id does nothing.
        Runnable callback = this.completion.get(id);
        if (callback != null) {
            callback.run();
            this.completion.remove(id);
        }
    }

    void release() {
        checkThread.op(false);
        // Only the handle is cleared. Native calls made after this receive 0.
        sessionHandle = 0;
    }

    /* NATIVE ENTRY POINTS */

    private native boolean bind(long sessionHandle, String deviceHandle, String deviceURN, int deviceType, String slotName);

    private native boolean unbind(long sessionHandle, String deviceHandle);

    private native String getDeviceBinding(long sessionHandle, String deviceHandle);

    private native String[] getSlotBinding(long sessionHandle, String slotName);

    private native boolean addSlot(long sessionHandle, BroadcastConfiguration.Mixer.Slot slotConfig);

    private native boolean removeSlot(long sessionHandle, String slotName);

    private native BroadcastConfiguration.Mixer.Slot[] getSlots(long sessionHandle);

    private native boolean transition(long sessionHandle, String slotName, BroadcastConfiguration.Mixer.Slot finalState, double durationSeconds, long transactionId);
}
