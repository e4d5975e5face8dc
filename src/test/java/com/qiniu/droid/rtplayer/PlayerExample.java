/*
 * Plays one stream end to end and prints what the player reports, as a usage example rather than
 * an assertion-based test. A SignalingServer on loopback publishes "/live/demo", and a PlayerImpl
 * is set up in order: listener, then initPlayer with its settings, then configurePlayer, then
 * playUrl. The test thread then advances Robolectric's main looper so the listener callbacks can
 * run and print. Finally it releases the player and closes the server.
 */
package com.qiniu.droid.rtplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtplayer.core.PlayerImpl;
import com.qiniu.droid.rtplayer.stub.SignalingServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays a stream from the stand-in signalling server on loopback and prints what the player reports. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        SignalingServer server = new SignalingServer().publish("/live/demo", null);
        String url = server.streamUrl("/live/demo");
        QNRTPlayer player = new PlayerImpl(RuntimeEnvironment.getApplication());
        player.setEventListener(new QNRTPlayer.EventListener() {
            @Override public void onPlayerStateChanged(int state) {
                System.out.println("state: " + state);
            }

            @Override public void onPlayerInfo(int what, Object extra) {
                // Stats extras are turned into one readable line. Any other extra is printed as it
                // is, and a null extra prints nothing after the code.
                if (extra instanceof QNRTPlayerStats) {
                    QNRTPlayerStats stats = (QNRTPlayerStats) extra;
                    extra = "video " + stats.videoBitrate + " bps, " + stats.frameRate + " fps, audio "
                            + stats.audioBitrate + " bps";
                }
                System.out.println("info: " + what + (extra == null ? "" : " " + extra));
            }

            @Override public void onPlayerError(QNError error) {
                System.out.println("error: " + error.mCode + " " + error.mDescription);
            }
        });
        player.initPlayer(new QNRTPlayerSetting().setDecodeMode(QNDecodeMode.HARDWARE).setLogLevel(QNLogLevel.WARNING));
        QNConfiguration conf = new QNConfiguration();
        // Play statistics are switched on with the value 1000, so onPlayerInfo also receives
        // QNRTPlayerStats objects.
        conf.setConfigure(QNConfiguration.CONF_PLAY_STAT, 1000L);
        player.configurePlayer(conf);
        System.out.println("play " + url);
        player.playUrl(new QNRTPlayerUrl().setURL(url));
        // Robolectric's clock moves only when told: 3 s of it, in step with the real time
        for (int i = 0; i < 300; i++) {
            // Each idleFor runs the main-looper tasks that fall due within that 10 ms step: 300
            // steps give 3000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Read after the 3 s loop, so these reflect whatever tracks the answer gave by then.
        System.out.println("video: " + player.hasVideo() + ", audio: " + player.hasAudio());
        player.releasePlayer();
        // Runs what releasePlayer posted to the main looper, so its last callbacks print before
        // the server closes.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }
}
