/*
 * Stands in for the native broadcast core in Robolectric tests. Each shadow replaces native
 * methods of a session, broadcast, mixer, discovery or stage class, answers from the static fields
 * here and appends a short text to calls. Tests set those fields, such as handle and localDevices,
 * before the code under test asks. They call reset in setUp so each test starts from handle 42 and
 * empty maps, and use drain and hook to run what the core would do later or call back. The only
 * per-object state is the broadcast shadow's connected flag.
 */
package com.amazonaws.ivs.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioPort;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows that play the native broadcast core's part for the tests of its Java side, which run
 * with {@code @Config(instrumentedPackages = "com.amazonaws.ivs.broadcast", shadows = ...)}: the
 * native methods the tests reach answer as the core would and note what they were asked in
 * {@link #calls}. Not tested themselves.
 */
final class Core {
    /**
     * Every call the shadows note, in order. It is a copy-on-write list because notes come from
     * the session's executor as well as from the test thread.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * What every instantiate returns. Zero stands for a core that refused, and CoreSession.isReady
     * reports it as not ready.
     */
    static long handle;
    static String dataDir;
    /**
     * What discovery lists at the moment it asks; tests swap it before raising a platform device
     * event.
     */
    static Device[] localDevices;
    /**
     * Image sources made by createImageInputSource, keyed by urn, so attaching one of their
     * descriptors gives back the same object.
     */
    static final Map<String, Device> sources = new HashMap<>();
    /**
     * Mixer slot names by device tag, as bind recorded them; a later bind for the same tag
     * replaces the entry.
     */
    static final Map<String, String> slots = new HashMap<>();

    /** A fresh core; the process-wide objects an earlier test's application left are dropped. */
    static void reset() {
        calls.clear();
        sources.clear();
        slots.clear();
        handle = 42;
        localDevices = new Device[0];
        ReflectionHelpers.setStaticField(StageAudioManager.class, "gInstance", null);
        ReflectionHelpers.setStaticField(Bluetooth.class, "scoReceiver", null);
        ReflectionHelpers.setStaticField(Bluetooth.class, "scoCallback", null);
    }

    static Device.Descriptor descriptor(Device.Descriptor.DeviceType type, Device.Descriptor.Position position, String id) {
        Device.Descriptor d = new Device.Descriptor();
        d.type = type;
        d.position = position;
        d.deviceId = id;
        // For example, MICROPHONE with id -1 gives the urn microphone:-1, which is the text calls
        // later shows for its attach.
        d.urn = type.name().toLowerCase() + ":" + id;
        d.isDefault = id.equals(Device.Descriptor.DEFAULT_ID);
        // Every descriptor offers only PCM, cameras included.
        d.streams = new Device.Descriptor.StreamType[] {Device.Descriptor.StreamType.PCM};
        return d;
    }

    /** A platform input device (Robolectric's builder leaves out its role and capabilities). */
    static AudioDeviceInfo input(int type) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        // Every capability gets an empty array, so a test sets only the ones it cares about on the
        // port.
        for (String field : new String[] {"mSamplingRates", "mChannelMasks", "mChannelIndexMasks", "mFormats"}) {
            ReflectionHelpers.setField(port, field, new int[0]);
        }
        return info;
    }

    /** Calls a hook of the Java side (a private method) as the core calls it. */
    static void hook(Object target, String name, Object... args) {
        // Searches the target's class and then its superclasses, and calls the first method that
        // matches both name and argument count. Overloads with the same count are told apart only
        // by the order reflection lists them in, which is not fixed.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(target, args);
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no hook " + name);
    }

    /** Waits for the session's device work on its executor, then runs what it posted to the main looper. */
    static void drain() throws Exception {
        // The empty task is submitted after the device work and waited for with a five second
        // limit; a timeout throws TimeoutException out of the test.
        Session.executor.submit(() -> {}).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(value = Session.class, isInAndroidSdk = false)
    public static class CoreSession {
        @Implementation protected boolean isReady(long handle) { return handle != 0; }

        @Implementation
        protected Device attachDeviceDescriptorImpl(long handle, Device.Descriptor d, Context context, boolean rebind) {
            calls.add("attach " + d.urn);
            // Answers with the source made earlier for this urn, if there is one. Otherwise it
            // returns a new AudioSource with handle 1, so every other descriptor becomes an audio
            // source.
            Device made = sources.get(d.urn);
            return made != null ? made : new AudioSource(d, d.urn, 1);
        }

        @Implementation protected void attachDeviceImpl(long h, Device device, Context c, boolean rebind) { calls.add("attach " + device.getDescriptor().urn); }
        @Implementation protected void detachDeviceImpl(long h, Device device) { calls.add("detach " + device.getDescriptor().urn); }

        @Implementation
        protected Device createImageInputSource(long handle, Context context) {
            // The id is the number of sources made so far, so a session's first image source is
            // user_image:0 and its second is user_image:1.
            Device.Descriptor d = descriptor(Device.Descriptor.DeviceType.USER_IMAGE, Device.Descriptor.Position.UNKNOWN, "" + sources.size());
            Device source = new CustomImageSource(context, d, null, d.urn, 7);
            sources.put(d.urn, source);
            return source;
        }
    }

    @Implements(value = BroadcastSession.class, isInAndroidSdk = false)
    public static class CoreBroadcast extends CoreSession {
        @RealObject BroadcastSession session;
        /**
         * True only while the last reported state is CONNECTED; sendTimedMetadata answers with it.
         */
        boolean connected;

        /**
         * Returns handle, so setting it to 0 before the session is built makes the core refuse
         * that session.
         */
        @Implementation protected long instantiate(Context c, String pkg, BroadcastConfiguration conf, String level) { return handle; }

        @Implementation
        protected void startImpl(long handle, String url, String key) {
            calls.add("start " + handle + " " + url + " " + key);
            // Both states are reported synchronously, inside start and on the caller's thread,
            // CONNECTING first and then CONNECTED.
            tell(BroadcastSession.State.CONNECTING);
            tell(BroadcastSession.State.CONNECTED);
        }

        @Implementation
        protected void stopImpl(long handle) {
            calls.add("stop " + handle);
            tell(BroadcastSession.State.DISCONNECTED);
        }

        @Implementation
        protected boolean sendTimedMetadata(long handle, String text) {
            calls.add("metadata " + text);
            return connected;
        }

        private void tell(BroadcastSession.State state) {
            connected = state == BroadcastSession.State.CONNECTED;
            ((BroadcastSession.Listener) ((Session) session).listener).onStateChanged(state);
        }
    }

    @Implements(value = Mixer.class, isInAndroidSdk = false)
    public static class CoreMixer {
        @Implementation
        protected boolean bind(long session, String tag, String urn, int type, String slot) {
            // Always succeeds; it only records the slot for the tag and ignores the urn and type.
            slots.put(tag, slot);
            return true;
        }

        /**
         * Returns null for a tag that was never bound.
         */
        @Implementation protected String getDeviceBinding(long session, String tag) { return slots.get(tag); }
    }

    @Implements(value = DeviceDiscovery.class, isInAndroidSdk = false)
    public static class CoreDiscovery {
        @Implementation protected long instantiate(Context context) { return handle; }
        /**
         * Returns a copy each time, so the caller cannot change the test's array.
         */
        @Implementation protected static Device[] listLocalDevicesImpl(Context c, boolean camera, boolean audio) { return localDevices.clone(); }
    }

    @Implements(value = Stage.class, isInAndroidSdk = false)
    public static class CoreStage {
        @RealObject Stage stage;

        @Implementation
        protected long instantiate(Context c, String dir, StageConfiguration conf, String level) {
            // Records the data directory the stage was given, so tests can check it.
            dataDir = dir;
            return handle;
        }

        /** The core connects and reports the local participant, who may publish and subscribe. */
        @Implementation
        protected void joinImpl(long ref, String token) {
            calls.add("join " + token);
            // Calls the stage's private callbacks the way the core would: first the connection
            // change, with null as its second argument, then the joined participant.
            hook(stage, "onConnectionStateChanged", Stage.ConnectionState.CONNECTED, null);
            hook(stage, "onJoinedStage", new ParticipantInfo("me", "u", true, true, true));
        }

        /**
         * List.add on this list returns true, so publishing always succeeds after it is noted;
         * subscribeImpl does the same.
         */
        @Implementation protected boolean publishImpl(long ref) { return calls.add("publish"); }

        @Implementation protected void unpublishImpl(long ref) { calls.add("unpublish"); }

        @Implementation protected boolean subscribeImpl(long ref, String id) { return calls.add("subscribe " + id); }

        @Implementation protected void unsubscribeImpl(long ref, String id) { calls.add("unsubscribe " + id); }
        @Implementation protected void pauseVideoImpl(long ref, String id) { calls.add("pause " + id); }
        @Implementation protected void setVoiceCommunicationImpl(long handle, boolean enable) { calls.add("voice " + enable); }
    }
}
