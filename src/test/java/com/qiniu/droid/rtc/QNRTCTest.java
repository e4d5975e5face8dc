package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.webrtc.Logging;

@RunWith(RobolectricTestRunner.class)
public class QNRTCTest {

    @Test
    public void clientAndTracksNeedInit() {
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
        QNRTCSetting setting = new QNRTCSetting().setCustomSharedLibraryDir(dir);
        assertEquals(dir, setting.getCustomSharedLibraryDir());
        setting.setCustomSharedLibraryDir(new File(dir, "missing").getPath());
        assertEquals(dir, setting.getCustomSharedLibraryDir());
    }

    @Test
    public void logConfigDirAndLevels() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir().getAbsolutePath(), new QNLogConfig(app).getDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QNLogConfig config = new QNLogConfig(app);
        assertEquals(app.getExternalFilesDir(null).getPath(), config.getDir());
        assertEquals(QNLogLevel.INFO, config.getLogLevel());
        // QNRTCCore.setLogConfig maps the level onto the engine's severity by ordinal
        for (QNLogLevel level : QNLogLevel.values()) {
            assertEquals("LS_" + level.name(), Logging.Severity.values()[level.ordinal()].name());
        }
    }
}
