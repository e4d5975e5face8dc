/*
 * Tests QNRTC's Java side under Robolectric: a shadowed QNRTCNative checks event handling during
 * teardown, and the other tests cover create calls made without init, QNRTCSetting's library
 * directory check, and QNLogConfig's directory and level mapping. In the teardown test the
 * shadow's nativeDeInit records a platform event from inside teardown, then waits until the event
 * handler has reached a runnable posted after it. The shadow's nativeRecordPlatformEvent keeps
 * anything that arrives while tearingDown is set, and the test expects that list to stay empty.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.webrtc.Logging;

@RunWith(RobolectricTestRunner.class)
public class QNRTCTest {

    /** The rtc core: init hands back a pointer; keeps the events that reach it while its teardown runs. */
    @Implements(QNRTCNative.class)
    public static class Core {
        /**
         * Written on the event handler's thread and read on the test thread, which is why the list
         * is synchronized and the flag volatile.
         */
        static final List<Object> duringTeardown = Collections.synchronizedList(new ArrayList<>());
        static volatile boolean tearingDown;

        @Implementation
        protected static long nativeInit(QNRTCSetting setting, int hwCodec, String dir, PeerConnectionFactoryUtils.Builder builder) {
            return 1;
        }

        @Implementation
        protected static void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
            if (tearingDown) {
                // Only events that reach the core inside the teardown window are kept.
                duringTeardown.add(event);
            }
        }

        /** Meanwhile another thread records an event; returns once the event thread has handled it. */
        @Implementation
        protected static void nativeDeInit(long ptr) throws Exception {
            tearingDown = true;
            // Records an event through the public entry point while teardown is in progress.
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, "late");
            // The handler is read by reflection; a Handler runs undelayed messages in the order
            // they were posted, so the latch counts down only after anything the late record
            // posted has been handled.
            Field field = QNRTCNative.class.getDeclaredField("eventHandler");
            field.setAccessible(true);
            CountDownLatch handled = new CountDownLatch(1);
            ((Handler) field.get(null)).post(handled::countDown);
            // Fails if the handler does not reach the posted runnable within 5 seconds.
            assertTrue(handled.await(5, TimeUnit.SECONDS));
            tearingDown = false;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.qiniu.droid.rtc.core", shadows = Core.class)
    public void noEventReachesTheCoreWhileItIsTornDown() {
        // Init with hardware codecs off gets a pointer from the shadow, so deInit has a core to
        // tear down.
        QNRTCNative.init(new QNRTCSetting().setHWCodecEnabled(false), "/tmp", new PeerConnectionFactoryUtils.Builder());
        QNRTCNative.deInit();
        assertEquals(Collections.emptyList(), Core.duringTeardown);
    }

    @Test
    public void clientAndTracksNeedInit() {
        // Runs deinit first, so each create call runs with no core and must return null.
        QNRTC.deinit();
        assertNull(QNRTC.createClient(null));
        assertNull(QNRTC.createMicrophoneAudioTrack());
        assertNull(QNRTC.createCustomAudioTrack());
        assertNull(QNRTC.createCameraVideoTrack());
        assertNull(QNRTC.createScreenVideoTrack());
        assertNull(QNRTC.createCustomVideoTrack());
    }

    @Test
    public void settingKeepsOnlyAnExistingLibraryDir() {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // An existing directory is kept; a path that does not exist is ignored and the earlier
        // value stays.
        QNRTCSetting setting = new QNRTCSetting().setCustomSharedLibraryDir(dir);
        assertEquals(dir, setting.getCustomSharedLibraryDir());
        setting.setCustomSharedLibraryDir(new File(dir, "missing").getPath());
        assertEquals(dir, setting.getCustomSharedLibraryDir());
    }

    @Test
    public void logConfigDirAndLevels() {
        Application app = RuntimeEnvironment.getApplication();
        // With external storage removed the log directory is the app's files directory; once
        // mounted it is the app's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir().getAbsolutePath(), new QNLogConfig(app).getDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QNLogConfig config = new QNLogConfig(app);
        assertEquals(app.getExternalFilesDir(null).getPath(), config.getDir());
        // INFO is the default level.
        assertEquals(QNLogLevel.INFO, config.getLogLevel());
        // QNRTCCore.setLogConfig maps the level onto the engine's severity by ordinal
        for (QNLogLevel level : QNLogLevel.values()) {
            // Each QNLogLevel must sit at the same ordinal as the Logging.Severity named LS_ plus
            // its name, so adding or reordering levels on one side alone fails here.
            assertEquals("LS_" + level.name(), Logging.Severity.values()[level.ordinal()].name());
        }
    }
}
