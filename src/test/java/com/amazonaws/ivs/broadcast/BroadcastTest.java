/*
 * Drives a BroadcastSession whose native calls land in Core's shadows. Each test checks the order
 * of states and errors its listener hears against the order of calls the core notes. setUp resets
 * Core before each test, so the core hands out handle 42 and starts with no recorded calls. Every
 * session starts with one microphone, whose urn is microphone:-1.
 */
package com.amazonaws.ivs.broadcast;

import static com.amazonaws.ivs.broadcast.BroadcastSession.State.CONNECTED;
import static com.amazonaws.ivs.broadcast.BroadcastSession.State.CONNECTING;
import static com.amazonaws.ivs.broadcast.BroadcastSession.State.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B3: a broadcast session over the core (played by {@link Core}'s shadows). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazonaws.ivs.broadcast", shadows = {Core.CoreSession.class,
        Core.CoreBroadcast.class, Core.CoreMixer.class, Core.CoreDiscovery.class, Core.CoreStage.class})
public class BroadcastTest {
    // States and error types in the order the listener got them; the tests compare this list
    // whole.
    final List<Object> heard = new ArrayList<>();
    final BroadcastSession.Listener listener = new BroadcastSession.Listener() {
        @Override public void onStateChanged(BroadcastSession.State state) { heard.add(state); }
        @Override public void onError(BroadcastException e) { heard.add(e.getError()); }
    };
    final Device.Descriptor mic = Core.descriptor(Device.Descriptor.DeviceType.MICROPHONE, Device.Descriptor.Position.UNKNOWN, "-1");

    @Before
    public void setUp() {
        Core.reset();
    }

    private BroadcastSession session() {
        return new BroadcastSession(RuntimeEnvironment.getApplication(), listener, new BroadcastConfiguration(), new Device.Descriptor[] {mic});
    }

    @Test
    public void startSendMetadataAndStop() throws Exception {
        BroadcastSession session = session();
        Core.drain(); // the start devices are attached on the session's executor
        session.start("rtmps://ingest.example:443/app/", "key");
        assertTrue(session.sendTimedMetadata("ivs://meta"));
        session.stop();
        assertFalse(session.sendTimedMetadata("ivs://late"));
        Core.drain();

        assertEquals(List.of(CONNECTING, CONNECTED, DISCONNECTED), heard);
        assertEquals(List.of("attach microphone:-1", "start 42 rtmps://ingest.example:443/app/ key", "metadata ivs://meta",
                "stop 42", "metadata ivs://late"), Core.calls);
    }

    @Test
    public void sessionTheCoreRefusedAttachesNothingAndCannotStart() throws Exception {
        // A zero handle is what the core returns when it refuses the session, and isReady is false
        // for it. So start throws and, as the empty calls list shows, not even the microphone is
        // attached.
        Core.handle = 0;
        BroadcastSession session = session();
        BroadcastException e = assertThrows(BroadcastException.class, () -> session.start("rtmps://ingest.example/app/", "key"));
        Core.drain();
        assertEquals(ErrorType.ERROR_INVALID_STATE, e.getError());
        assertTrue(Core.calls.isEmpty());
    }

    @Test
    public void callFromAnotherThreadStopsTheBroadcastAndIsReported() throws Exception {
        BroadcastSession session = session();
        session.start("rtmps://ingest.example/app/", "key");
        // Drops CONNECTING and CONNECTED from start, so only what the foreign call causes is left.
        heard.clear();
        Thread other = new Thread(() -> session.getSessionId());
        other.start();
        // Waits at most five seconds. By then the listener must have heard DISCONNECTED before the
        // ERROR_WRONG_THREAD error.
        other.join(5000);
        assertEquals(List.of(DISCONNECTED, ErrorType.ERROR_WRONG_THREAD), heard);
    }
}
