/*
 * Builds a merge job and a two-track layout and prints their JSON, then doubles a short PCM buffer
 * with PcmVolume.applyGain and prints each sample before and after. It asserts nothing, so it
 * fails only if one of these calls throws.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNStretchMode;
import com.qiniu.droid.rtc.model.QNWatermark;
import com.qiniu.droid.rtc.utils.PcmVolume;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The client's Java side that runs here: a merge job with a two-track layout as JSON, and a PCM
 * buffer through PcmVolume. QNRTC.init and createClient need the native rtc core.
 */
public class RtcExample {

    @Test
    public void run() throws Exception {
        QNMergeJob job = new QNMergeJob();
        job.setMergeJobId("job1");
        job.setPublishUrl("rtmp://127.0.0.1/live/room1");
        job.setWidth(1280);
        job.setHeight(720);
        job.setFps(25);
        job.setBitrate(1500000);
        job.setMaxBitrate(2000000);
        job.setStretchMode(QNStretchMode.ASPECT_FILL);
        job.setWatermarks(Collections.singletonList(new QNWatermark("http://127.0.0.1/logo.png", 16, 16, 96, 48)));
        System.out.println("merge job: " + job.toJsonObject().toString(2));
        JSONArray layout = new JSONArray();
        layout.put(track("camera-track", 0, 0, 0, 1280, 720).toJsonObject());
        // The screen track is 320 x 180 at 960, 540, so its lower right corner lands exactly on
        // 1280 x 720, and its z of 1 is higher than the camera track's 0.
        layout.put(track("screen-track", 960, 540, 1, 320, 180).toJsonObject());
        System.out.println("track layout: " + layout.toString(2));

        short[] samples = {1000, -1000, 20000, -20000};
        // Two bytes per 16-bit sample in native order, 8 bytes here, so the short view and
        // getShort(i * 2) read the same samples.
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        pcm.asShortBuffer().put(samples);
        // Gain 2.0 over all 8 bytes: 1000 gives 2000 if simply doubled, while 20000 doubled is
        // 40000, past the 16-bit maximum of 32767, so the printout shows what applyGain does at
        // that limit.
        PcmVolume.applyGain(pcm, pcm.capacity(), 2.0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < samples.length; i++) {
            out.append(samples[i]).append(" -> ").append(pcm.getShort(i * 2)).append("  ");
        }
        System.out.println("pcm gain x2: " + out);
    }

    private static QNMergeTrackOption track(String id, int x, int y, int z, int w, int h) {
        QNMergeTrackOption option = new QNMergeTrackOption();
        option.setTrackId(id);
        option.setX(x);
        option.setY(y);
        option.setZ(z);
        option.setWidth(w);
        option.setHeight(h);
        return option;
    }
}
