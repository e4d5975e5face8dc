package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QNFileLogHelperTest {
    private static final String STAMP = "-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d";

    @Test
    public void logFilesAreNamedRotatedAndPruned() throws Exception {
        QNFileLogHelper helper = QNFileLogHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        helper.setLogFileMaxCount(2);
        char[] big = new char[3 * 1024 * 1024];
        Arrays.fill(big, 'x');

        helper.setLogFileEnabled(true, "a");
        helper.onLogMessage("I", "tag", "hello\nworld", 7);
        drain(helper);
        List<String> logs = helper.getLogFiles();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0), logs.get(0).matches("a" + STAMP + "\\.log"));
        File dir = new File(helper.getLogDir());
        String line = new String(Files.readAllBytes(new File(dir, logs.get(0)).toPath()));
        assertTrue(line, line.matches("\\d\\d-\\d\\d \\S+ \\d+ 7 I tag: helloworld\n"));
        String info = new String(Files.readAllBytes(new File(dir, logs.get(0).replace(".log", "-qnloginfo.log")).toPath()));
        assertTrue(info, info.contains("\"os_platform\":\"Android\""));

        // a file of 3 MB or more is closed on the next message; the oldest beyond the count is deleted
        // the prefix is read when the write runs on the helper's thread
        helper.onLogMessage("I", "tag", new String(big), 7);
        drain(helper);
        helper.setLogFileEnabled(true, "b");
        helper.onLogMessage("I", "tag", new String(big), 7);
        drain(helper);
        helper.setLogFileEnabled(true, "c");
        helper.onLogMessage("I", "tag", "last", 7);
        drain(helper);
        logs = helper.getLogFiles();
        assertEquals(2, logs.size());
        assertTrue(logs.toString(), logs.get(0).matches("b" + STAMP + "\\.log") && logs.get(1).matches("c" + STAMP + "\\.log"));
        assertEquals(4, dir.list().length);

        long length = new File(dir, logs.get(1)).length();
        helper.setLogFileEnabled(false, null);
        helper.onLogMessage("I", "tag", "dropped", 7);
        drain(helper);
        assertEquals(length, new File(dir, logs.get(1)).length());
    }

    // Report tasks run on the helper's thread after the writes queued before them.
    private static void drain(QNFileLogHelper helper) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            helper.reportLogFile("none.log", new QNFileLogHelper.LogReportCallback() {
                @Override
                public void onReportSuccess(String path) {
                }

                @Override
                public void onReportError(String path, String errorMsg) {
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }
}
