/*
 * Exercises QNFileLogHelper, the singleton that writes SDK log messages to timestamped files,
 * rotates them by size and count, and uploads a file as a JSON report. Writes run on the helper's
 * own thread, so the tests wait for it through drain, which asks for reports of a file that does
 * not exist and waits for their error replies. The first test starts the SDK with a shadowed
 * native core so its init lines reach the file; the second calls the helper directly and uploads
 * to a local LogCollector over TLS.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.stub.LogCollector;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.zenvonix.faceoff.callcenter.ServiceTls;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class QNFileLogHelperTest {
    /**
     * Five two-digit fields, each led by a dash; a file name is the prefix, this stamp and .log,
     * and with an empty prefix the leading dash is dropped, which is why the first check uses
     * substring(1).
     */
    private static final String STAMP = "-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d";
    private final QNFileLogHelper helper = QNFileLogHelper.getInstance();

    /** The rtc core hands back a pointer from its init; with its package instrumented, its other native methods do nothing. */
    @Implements(QNRTCNative.class)
    public static class Core {
        @Implementation
        protected static long nativeInit(QNRTCSetting setting, int hwCodec, String dir, PeerConnectionFactoryUtils.Builder builder) {
            return 1;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.qiniu.droid.rtc.core", shadows = Core.class)
    public void sdkMessagesGoToLogFilesUpToTheMaxCount() throws Exception {
        // Init with a null second argument is enough to open the first log file, which has no
        // prefix.
        QNRTC.init(RuntimeEnvironment.getApplication(), null);
        drain();
        List<String> logs = helper.getLogFiles();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0), logs.get(0).matches(STAMP.substring(1) + "\\.log"));
        File dir = new File(helper.getLogDir());
        String text = read(dir, logs.get(0));
        // The (?s) flag lets .* span lines, so the init line may follow others; it must have a
        // two-digit pair, a token, two numbers, level I, then the QNRTCCore tag.
        assertTrue(text, text.matches("(?s)(.*\n)?\\d\\d-\\d\\d \\S+ \\d+ \\d+ I QNRTCCore: QNRTCCore init, version: .*"));
        // Each log file has a companion -qnloginfo.log whose JSON must name the Android platform.
        assertTrue(read(dir, logs.get(0).replace(".log", "-qnloginfo.log")).contains("\"os_platform\":\"Android\""));

        // a file of 3 MB or more is closed on the next message (the SDK logs each new prefix, 3 MB ones too);
        // the oldest beyond the max count is deleted with its info file
        QNRTC.setLogFileMaxCount(2);
        QNRTC.setLogFileMaxCount(0); // refused
        // 3 * 1024 * 1024 = 3145728 characters, so one logged prefix alone brings a file to the 3
        // MB threshold.
        char[] big = new char[3 * 1024 * 1024];
        Arrays.fill(big, 'x');
        // The init file takes the first big prefix line and closes when "b" is logged, opening a
        // "b" file; the second big line fills that one and "c" opens a third file, so with a max
        // count of 2 the oldest goes and b and c remain.
        for (String prefix : new String[] {new String(big), "b", new String(big), "c"}) {
            QNRTC.setLogFileEnabled(true, prefix);
            drain();
        }
        logs = helper.getLogFiles();
        assertEquals(2, logs.size());
        assertTrue(logs.toString(), logs.get(0).matches("b" + STAMP + "\\.log") && logs.get(1).matches("c" + STAMP + "\\.log"));
        // Four entries: the two log files and their two info files.
        assertEquals(4, dir.list().length);

        long length = new File(dir, logs.get(1)).length();
        QNRTC.setLogFileEnabled(false);
        QNRTC.setLogFileMaxCount(0); // logs an error
        drain();
        // With logging off, the refused setLogFileMaxCount must not add anything to the last file.
        assertEquals(length, new File(dir, logs.get(1)).length());
    }

    @Test
    public void uploadSendsTheReportBuiltFromTheLogFile() throws Exception {
        ServiceTls.serverContext(); // writes the trust store before the first https request
        helper.init(RuntimeEnvironment.getApplication());
        helper.setLogFileEnabled(true, "up");
        helper.onLogMessage("I", "core", "a line that opens the file", 1);
        // One message opens the "up" file, and setRoomInfoAndSave stores the user id that the
        // report later carries.
        helper.setRoomInfoAndSave("u1", "room", "app");
        drain();
        String name = helper.getLogFiles().get(0);
        // no collector is listening: the upload is refused and the file kept
        assertTrue(report(name).startsWith("error " + name + " Upload error : "));
        drain();
        // Read before the upload so it can be compared with what the collector receives.
        String content = read(new File(helper.getLogDir()), name);
        // The collector listens on the loopback address at port 8443 with the same TLS context
        // that wrote the trust store above.
        LogCollector collector = new LogCollector(new InetSocketAddress("127.0.0.1", 8443),
                ServiceTls.serverContext());
        try {
            // The report must carry the file name, the file's whole content, the platform and the
            // user id set earlier.
            assertEquals("ok " + name, report(name));
            JSONObject received = collector.getReports().get(0);
            assertEquals(name, received.getString("log_name"));
            assertEquals(content, received.getString("content"));
            assertEquals("Android", received.getString("os_platform"));
            assertEquals("u1", received.getString("user_id"));
        } finally {
            collector.stop();
            helper.release();
        }
    }

    /**
     * Starts a report and waits up to 20 seconds for either callback, returning null if neither
     * fires; a success gives "ok path" and an error "error path message".
     */
    private String report(String name) throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        helper.reportLogFile(name, new QNFileLogHelper.LogReportCallback() {
            @Override
            public void onReportSuccess(String path) {
                result.add("ok " + path);
            }

            @Override
            public void onReportError(String path, String errorMsg) {
                result.add("error " + path + " " + errorMsg);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    // Report tasks run on the helper's thread after the writes queued before them.
    private void drain() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            // Each round must return the exact missing-file error, so a change to that message
            // also breaks drain.
            assertEquals("error none.log File not exist", report("none.log"));
        }
    }

    /**
     * new String(bytes) decodes with the platform's default charset.
     */
    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }
}
