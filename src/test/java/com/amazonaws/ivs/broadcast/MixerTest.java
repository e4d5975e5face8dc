/*
 * Checks Mixer's argument rules without Robolectric or the core. The mixer gets handle 0 and a
 * thread check that only records the value it is called with, so the test can tell which refusals
 * come before that check. bind and removeSlot refuse empty, null or 51-character names without
 * calling the check. transition calls the check once with TRUE and then refuses, and null devices
 * throw IllegalArgumentException before any check.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** B5: the slot-name and device checks that come before the mixer reaches the native core. */
public class MixerTest {

    /**
     * A stub device with tag "tag", no descriptor and handle 0; its open and invalidate do
     * nothing.
     */
    private static final Device DEVICE = new Device() {
        @Override public String getTag() { return "tag"; }
        @Override public Descriptor getDescriptor() { return null; }
        @Override public boolean isValid() { return true; }
        @Override long getHandle() { return 0; }
        @Override int open() { return 0; }
        @Override void invalidate() {}
        @Override void setRotation(float rotation) {}
        @Override void setCheckThread(TypedLambda<Boolean> checkThread) {}
    };

    @Test
    public void invalidSlotNamesAndNullDevicesAreRefusedBeforeTheCore() {
        List<Boolean> checks = new ArrayList<>();
        Mixer mixer = new Mixer(0, checks::add);
        // A string of 51 's' characters, made by replacing the NULs of a fresh char array.
        String tooLong = new String(new char[51]).replace('\0', 's');

        assertFalse(mixer.bind(DEVICE, ""));
        assertFalse(mixer.bind(DEVICE, null));
        assertFalse(mixer.bind(DEVICE, tooLong));
        assertFalse(mixer.removeSlot(""));
        assertFalse(mixer.removeSlot(tooLong));
        // bind and removeSlot refuse before the thread check
        assertEquals(0, checks.size());

        // transition checks the thread first, then refuses the name
        assertFalse(mixer.transition("", new BroadcastConfiguration.Mixer.Slot(), 1, () -> fail("completed")));
        assertEquals(1, checks.size());
        assertEquals(Boolean.TRUE, checks.get(0));

        for (Runnable r : new Runnable[] {
                () -> mixer.bind(null, "default"),
                () -> mixer.unbind(null),
                () -> mixer.getDeviceBinding(null) }) {
            try {
                r.run();
                fail("null device accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // The count is still one, so the null devices were refused without reaching the thread
        // check.
        assertEquals(1, checks.size());
    }
}
