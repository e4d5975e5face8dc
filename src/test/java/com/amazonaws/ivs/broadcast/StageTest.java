/*
 * Drives a Stage through Core's shadows and checks both what reaches a StageRenderer and which
 * core calls the stage makes, as decided by a Stage.Strategy whose answers come from the mutable
 * publish and subscribe fields. setUp joins the stage, idles the main looper, then feeds it core
 * events with Core.hook: the local participant published, then a remote participant "you" joining
 * and publishing. The renderer is a dynamic proxy that logs each call as a string in rendered, so
 * tests compare whole ordered lists. tearDown releases the stage and drains again so nothing from
 * one test runs during the next.
 */
package com.amazonaws.ivs.broadcast;

import static com.amazonaws.ivs.broadcast.Stage.PublishState.PUBLISHED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** B6: a stage over the core (played by {@link Core}'s shadows), with a strategy and a renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazonaws.ivs.broadcast", shadows = {Core.CoreSession.class,
        Core.CoreBroadcast.class, Core.CoreMixer.class, Core.CoreDiscovery.class, Core.CoreStage.class})
public class StageTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> rendered = new ArrayList<>();
    /** Records each call as "method participant argument", e.g. "onParticipantJoined me". */
    final StageRenderer renderer = (StageRenderer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {StageRenderer.class}, (proxy, method, args) -> {
                String call = method.getName();
                // Starts at 1 to skip the first argument of each renderer call; participants are
                // written by id so the strings compare without ParticipantInfo equality.
                for (int i = 1; i < args.length; i++) {
                    call += " " + (args[i] instanceof ParticipantInfo ? ((ParticipantInfo) args[i]).participantId : args[i]);
                }
                rendered.add(call);
                return null;
            });
    // The same microphone device backs the published micStream and, in the first test, the remote
    // stream.
    final Device mic = new AudioSource(Core.descriptor(Device.Descriptor.DeviceType.MICROPHONE, Device.Descriptor.Position.UNKNOWN, "-1"), "mic", 1);
    final LocalStageStream micStream = new AudioLocalStageStream(mic);
    // Read by the strategy each time the stage asks, so changing them and calling refreshStrategy
    // changes what the stage publishes and subscribes to.
    boolean publish = true;
    Stage.SubscribeType subscribe = Stage.SubscribeType.AUDIO_ONLY;
    final Stage.Strategy strategy = new Stage.Strategy() {
        @Override public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo info) { return subscribe; }
        @Override public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo info) { return publish; }
        @Override public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo info) {
            // One microphone stream while publishing, an empty list otherwise.
            return publish ? List.of(micStream) : List.of();
        }
    };
    Stage stage;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        stage = new Stage(context, "token", strategy);
        stage.addRenderer(renderer);
        stage.join();
        // Delivers the join's renderer events, starting with CONNECTED, before the core events
        // below are fed in.
        shadowOf(context.getMainLooper()).idle();
        // Each hook passes the stage one core event with the given arguments; here the local
        // participant becomes published, then "you" joins and turns PUBLISHED.
        Core.hook(stage, "onPublishStateChanged", PUBLISHED);
        Core.hook(stage, "onParticipantJoined", new ParticipantInfo("you", "u2", false, true, true));
        Core.hook(stage, "onParticipantStateChanged", "you", PUBLISHED, false, false);
        Core.drain();
    }

    @After
    public void tearDown() throws Exception {
        stage.release(); // now, not from a finalizer during a later test
        Core.drain();
    }

    @Test
    public void joinedStageReachesTheRendererAndTheStrategyDecides() throws Exception {
        // The remote stream has mic as its device and belongs to participant "you".
        StageStream remote = ReflectionHelpers.callConstructor(AudioStageStream.class, from(Device.class, mic), from(String.class, "you"));
        Core.hook(stage, "onStreamsAdded", "you", new StageStream[] {remote});
        // "you" leaves right after its stream is added, so the renderer must see the stream
        // removed and the publish state reset before the leave itself.
        Core.hook(stage, "onParticipantLeft", "you");
        shadowOf(context.getMainLooper()).idle();

        // The local connection, join, stream and publish come first, then the remote join, publish
        // and stream, then the cleanup that leaving causes.
        assertEquals(List.of("onConnectionStateChanged CONNECTED null", "onParticipantJoined me", "onStreamsAdded me " + List.of(micStream),
                "onParticipantPublishStateChanged me PUBLISHED", "onParticipantJoined you", "onParticipantPublishStateChanged you PUBLISHED",
                "onStreamsAdded you " + List.of(remote), "onStreamsRemoved you " + List.of(remote),
                "onParticipantPublishStateChanged you NOT_PUBLISHED", "onParticipantLeft you"), rendered);
        assertTrue(Core.calls.remove("attach microphone:-1")); // on the session's executor, at its own pace
        // Once the attach is taken out, the remaining core calls must come in this order.
        assertEquals(List.of("join token", "publish", "subscribe you", "pause you"), Core.calls);
        // the default preset is for calls: joining puts the platform in communication mode
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, context.getSystemService(AudioManager.class).getMode());
        // the core keeps its files in the app's data directory
        assertEquals(context.getApplicationInfo().dataDir, Core.dataDir);
    }

    @Test
    public void subscribedParticipantLeavingIsNotSubscribedForEveryRenderer() {
        stage.addRenderer(renderer); // registered twice: it hears each event once per registration
        rendered.clear(); // drops the replay the second registration got
        // "you" is marked subscribed so its leave must bring a NOT_SUBSCRIBED change before the
        // leave, for each registration.
        Core.hook(stage, "onParticipantSubscribeStateChanged", "you", Stage.SubscribeState.SUBSCRIBED);
        Core.hook(stage, "onParticipantLeft", "you");
        shadowOf(context.getMainLooper()).idle();

        // A count of two shows both registrations got the unsubscribe change and the leave.
        assertEquals(2, Collections.frequency(rendered, "onParticipantSubscribeStateChanged you NOT_SUBSCRIBED"));
        assertEquals(2, Collections.frequency(rendered, "onParticipantLeft you"));
    }

    @Test
    public void refreshedStrategyUnpublishesAndUnsubscribes() throws Exception {
        rendered.clear();
        Core.calls.clear();
        publish = false;
        subscribe = Stage.SubscribeType.NONE;
        // The strategy now refuses both publishing and subscribing, and refreshStrategy makes the
        // stage ask it again.
        stage.refreshStrategy();
        Core.drain();

        // Only the local stream removal reaches the renderer; the unsubscribe from "you" causes no
        // renderer event here.
        assertEquals(List.of("onStreamsRemoved me " + List.of(micStream)), rendered);
        Core.calls.sort(null); // the stage goes through its participants in no set order
        assertEquals(List.of("detach microphone:-1", "unpublish", "unsubscribe you"), Core.calls);
    }
}
