/*
 * Shows the configuration objects a broadcast and a stage use, without the native core. It builds
 * a default BroadcastConfiguration through with, derives a landscape one through changing, has a
 * bad size refused, then fills a StageVideoConfiguration, printing each to standard output. The
 * default is printed a second time after the change, so the output shows whether changing left it
 * as it was. Only builders, getters and setters are called, so nothing here needs the core's
 * shadows.
 */
package com.amazonaws.ivs.broadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds the configuration a broadcast starts with, changes it, has a value refused, and builds a
 * stage video configuration, printing each. The session and stage themselves need the native core.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastExample {

    @Test
    public void configurations() {
        BroadcastConfiguration preset = BroadcastConfiguration.with(c -> c);
        print("default configuration", preset);

        BroadcastConfiguration landscape = preset.changing(c -> {
            c.video.setSize(1280, 720);
            c.video.setTargetFramerate(60);
            c.video.setMaxBitrate(4500000);
            c.audio.setChannels(1);
            // Resizes the first mixer slot along with the video, so the printed slot also reads
            // 1280x720.
            c.mixer.slots[0].setSize(1280, 720);
            return c;
        });
        print("changed to landscape", landscape);
        print("default configuration afterwards", preset);

        // A 1920x1200 size is expected to make changing throw IllegalArgumentException, and only
        // the message is printed; if nothing is thrown, this step prints nothing at all.
        try {
            preset.changing(c -> {
                c.video.setSize(1920, 1200);
                return c;
            });
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        }

        StageVideoConfiguration stage = new StageVideoConfiguration();
        stage.setSize(new BroadcastConfiguration.Vec2(720, 1280));
        stage.setTargetFramerate(30);
        stage.setMaxBitrate(2500000);
        stage.setCameraCaptureQuality(30, new BroadcastConfiguration.Vec2(1280, 720));
        System.out.println("stage video: " + size(stage.getSize()) + " at " + stage.getTargetFramerate() + " fps, "
            + stage.getMinBitrate() + ".." + stage.getMaxBitrate() + " bps, " + stage.getDegradationPreference()
            + ", simulcast " + stage.simulcast.isEnabled() + ", camera capture " + size(stage.getCameraCaptureQualitySize())
            + " at " + stage.getCameraCaptureQualityFps() + " fps");
    }

    private static void print(String title, BroadcastConfiguration c) {
        System.out.println(title + ": video " + size(c.video.getSize()) + " at " + c.video.getTargetFramerate() + " fps, "
            + c.video.getMinBitrate() + ".." + c.video.getInitialBitrate() + ".." + c.video.getMaxBitrate() + " bps, keyframe "
            + c.video.getKeyframeInterval() + " s; audio " + c.audio.getBitrate() + " bps, " + c.audio.getChannels()
            + " channel(s); slot '" + c.mixer.slots[0].getName() + "' " + size(c.mixer.slots[0].getSize())
            + (c.mixer.slots[0].getMatchCanvasSize() ? " (canvas size)" : "") + "; log level " + c.logLevel);
    }

    /**
     * Prints "unset" for a null size and otherwise truncates each coordinate to an int, so a 1280
     * by 720 vector prints as 1280x720.
     */
    private static String size(BroadcastConfiguration.Vec2 v) {
        return v == null ? "unset" : (int) v.x + "x" + (int) v.y;
    }
}
