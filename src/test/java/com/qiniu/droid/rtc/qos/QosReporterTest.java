package com.qiniu.droid.rtc.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QosReporterTest {

    @Test
    public void reportJoinsInfoLinesAndLog() throws Exception {
        File dir = Files.createTempDirectory("qos").toFile();
        File log = new File(dir, "a-12-01-10-00-00.log");
        Files.write(log.toPath(), "line 1\nline 2\n".getBytes());
        String info = "{\"bundle_id\":\"app\",\"os_platform\":\"Android\"}\nnot json\n{\"user_id\":\"u1\",\"bundle_id\":\"app2\"}\n";

        JSONObject report = new JSONObject(QosReporter.getInstance().buildReport(log, info));
        assertEquals("app2", report.getString("bundle_id"));
        assertEquals("Android", report.getString("os_platform"));
        assertEquals("u1", report.getString("user_id"));
        assertEquals("a-12-01-10-00-00.log", report.getString("log_name"));
        assertEquals("line 1\nline 2\n", report.getString("content"));
        assertEquals(5, report.length());
        assertEquals(2, new JSONObject(QosReporter.getInstance().buildReport(log, null)).length());

        // an empty or missing log gives no report
        File empty = new File(dir, "b.log");
        empty.createNewFile();
        assertNull(QosReporter.getInstance().buildReport(empty, info));
        assertNull(QosReporter.getInstance().buildReport(new File(dir, "c.log"), info));
    }
}
