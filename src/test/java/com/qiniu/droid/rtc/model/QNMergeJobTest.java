/*
 * Checks the JSON built from a merge job, from track layouts and from a per-user merge option,
 * including which keys are left out when a value is unset, negative, null or invalid.
 */
package com.qiniu.droid.rtc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QNMergeJobTest {

    @Test
    public void mergeJobJsonSendsKbpsPositiveRatesAndValidWatermarks() throws Exception {
        QNMergeJob job = new QNMergeJob();
        job.setMergeJobId("job1");
        job.setPublishUrl("rtmp://127.0.0.1/live/s1");
        job.setWidth(1280);
        job.setHeight(720);
        job.setFps(25);
        // Rates are set in bits per second and sent in kbps by integer division: 1500999 becomes
        // 1500, 999 becomes 0 and 2000000 becomes 2000.
        job.setBitrate(1500999);
        job.setMinBitrate(999);
        job.setMaxBitrate(0);
        job.setStretchMode(QNStretchMode.ASPECT_FIT);
        // The second watermark has an empty URL and is dropped, so the array sent has one entry.
        job.setWatermarks(Arrays.asList(new QNWatermark("http://127.0.0.1/a.png", 10, 20, 64, 32),
                new QNWatermark("", 0, 0, 1, 1)));
        JSONObject json = job.toJsonObject();
        assertEquals("job1", json.getString("id"));
        assertEquals("rtmp://127.0.0.1/live/s1", json.getString("publishUrl"));
        assertEquals(1280, json.getInt("width"));
        assertEquals(720, json.getInt("height"));
        assertEquals(25, json.getInt("fps"));
        assertEquals(1500, json.getInt("kbps"));
        // positive min rate is sent, even when it rounds down to 0 kbps; zero max rate is left out
        assertEquals(0, json.getInt("minRate"));
        assertFalse(json.has("maxRate"));
        // The ASPECT_FIT stretch mode is written as the string aspectFit.
        assertEquals("aspectFit", json.getString("stretchMode"));
        JSONArray marks = json.getJSONArray("watermarks");
        assertEquals(1, marks.length());
        assertEquals("http://127.0.0.1/a.png", marks.getJSONObject(0).getString("url"));
        assertEquals(64, marks.getJSONObject(0).getInt("w"));

        // A negative min rate leaves out minRate, and a null stretch mode leaves out stretchMode.
        // A list whose only watermark has a null URL has no valid entry, so the watermarks key is
        // not sent at all.
        job.setMinBitrate(-1);
        job.setMaxBitrate(2000000);
        job.setStretchMode(null);
        job.setWatermarks(Collections.singletonList(new QNWatermark(null, 0, 0, 1, 1)));
        json = job.toJsonObject();
        assertFalse(json.has("minRate"));
        assertEquals(2000, json.getInt("maxRate"));
        assertFalse(json.has("stretchMode"));
        assertFalse(json.has("watermarks"));
    }

    @Test
    public void trackLayoutJson() throws Exception {
        QNMergeTrackOption camera = new QNMergeTrackOption();
        camera.setTrackId("t1");
        camera.setWidth(1280);
        camera.setHeight(720);
        QNMergeTrackOption screen = new QNMergeTrackOption();
        screen.setTrackId("t2");
        screen.setX(960);
        screen.setY(540);
        screen.setZ(1);
        screen.setWidth(320);
        screen.setHeight(180);
        // Layouts are compared as whole strings, so the key order trackid, x, y, z, w, h is fixed
        // too. Coordinates that are never set are written as 0.
        assertEquals("{\"trackid\":\"t1\",\"x\":0,\"y\":0,\"z\":0,\"w\":1280,\"h\":720}", camera.toJsonObject().toString());
        assertEquals("{\"trackid\":\"t2\",\"x\":960,\"y\":540,\"z\":1,\"w\":320,\"h\":180}", screen.toJsonObject().toString());

        QNMergeOption user = new QNMergeOption();
        user.setUserId("u1");
        user.setWidth(640);
        user.setMuted(true);
        JSONObject json = user.toJsonObject();
        // Without a merge job id, neither id nor userId is written. hidden is written as false
        // although it was never set.
        assertFalse(json.has("id"));
        assertFalse(json.has("userId"));
        assertEquals(640, json.getInt("w"));
        assertFalse(json.getBoolean("hidden"));
        assertEquals(true, json.getBoolean("muted"));
        // Setting the job id afterwards adds it under the key id.
        user.setMergeJobId("job1");
        assertEquals("job1", user.toJsonObject().getString("id"));
    }
}
