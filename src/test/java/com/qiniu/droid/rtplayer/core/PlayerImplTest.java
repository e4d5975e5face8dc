/*
 * Drives PlayerImpl through its states against a SignalingServer on loopback that publishes an
 * open stream and a token-protected one. The listener records each state change and error code in
 * arrival order. After each player call, expect runs the main looper until the listed events have
 * come and then compares them exactly, so an extra or missing event fails the test. Private track
 * fields are read by reflection, to deliver frames and to check volume and enabled flags. One test
 * drives WebRtcPlayer directly, and one checks how the debug log file fills, rolls and prunes old
 * files.
 */
package com.qiniu.droid.rtplayer.core;

import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_ERROR;
import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_IDLE;
import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_INIT;
import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_PLAYING;
import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_READY;
import static com.qiniu.droid.rtplayer.QNRTPlayer.STATE_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.qiniu.droid.rtplayer.QNConfiguration;
import com.qiniu.droid.rtplayer.QNError;
import com.qiniu.droid.rtplayer.QNRTPlayer;
import com.qiniu.droid.rtplayer.QNRTPlayerSetting;
import com.qiniu.droid.rtplayer.QNRTPlayerUrl;
import com.qiniu.droid.rtplayer.QNSize;
import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;
import com.qiniu.droid.rtplayer.stub.SignalingServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.webrtc.AudioTrack;
import org.webrtc.JavaI420Buffer;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayerImplTest {
    private SignalingServer server;
    private PlayerImpl player;
    /**
     * Holds "state N" and "error N" strings in the order they arrive, and is cleared by each
     * expect. infos is never cleared, so it gathers every info code of the whole test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> infos = new ArrayList<>();
    /**
     * The QNSize carried by the latest info with code 2.
     */
    private QNSize size;

    @Before
    public void setUp() throws Exception {
        // as on a device: the id that logcat tags this process's lines with
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Makes Environment report external storage as mounted; the debug-file test writes under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // publish's second argument is the token a play must carry: "/live/paid" accepts token=k1
        // and gives error 20002 for token=bad, while null requires none.
        server = new SignalingServer().publish("/live/open", null).publish("/live/paid", "k1");
        player = new PlayerImpl(RuntimeEnvironment.getApplication());
        player.setEventListener(new QNRTPlayer.EventListener() {
            @Override public void onPlayerStateChanged(int state) {
                events.add("state " + state);
            }

            @Override public void onPlayerInfo(int what, Object extra) {
                infos.add(what);
                if (what == 2) {
                    size = (QNSize) extra;
                }
            }

            @Override public void onPlayerError(QNError error) {
                events.add("error " + error.mCode);
            }
        });
    }

    @After
    public void tearDown() {
        // Also runs after tests that already released the player, so a second releasePlayer must
        // not fail.
        player.releasePlayer();
        server.close();
    }

    private <T> T field(String name) throws Exception {
        return field(player, name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private void play(String url) {
        player.playUrl(new QNRTPlayerUrl().setURL(url));
    }

    /** Runs the main looper until the listener has seen the expected events, then checks them. */
    private void expect(String... expected) throws InterruptedException {
        // Waits at most 10 s of wall time, idling the main looper every 10 ms. Robolectric runs
        // posted main-looper work only when told to. If fewer events come in time, the assert
        // shows the list that did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < expected.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playReachesReadyWithTheAnswerApplied() throws Exception {
        player.initPlayer(new QNRTPlayerSetting());
        expect("state " + STATE_INIT);
        play(server.streamUrl("/live/paid?token=k1"));
        expect("state " + STATE_READY);
        // getLastOffer is the SDP the player sent; "m=video" shows the offer asks for video.
        assertTrue(server.getLastOffer().contains("m=video"));
        // the answer's media sections give the remote tracks
        assertTrue(player.hasVideo() && player.hasAudio());
        // Info codes 4 and 3 have both been reported by the time READY is seen.
        assertTrue(infos.contains(4) && infos.contains(3));

        // media on the tracks: first frame, its size, and STATE_PLAYING
        this.<VideoTrack>field("videoTrack").deliverFrame(new VideoFrame(JavaI420Buffer.allocate(64, 48), 90, 1));
        expect("state " + STATE_PLAYING);
        assertTrue(infos.contains(0) && infos.contains(2));
        // The buffer is 64 wide and 48 high with rotation 90, and the reported size is 48 by 64:
        // the rotated size.
        assertEquals(48, size.width);
        assertEquals(64, size.height);
    }

    @Test
    public void eachPlayInitsTheRenderViewsForItsVideoTrack() throws Exception {
        player.setSurfaceRenderWindow(new QNSurfaceView(RuntimeEnvironment.getApplication()));
        player.setTextureRenderWindow(new QNTextureView(RuntimeEnvironment.getApplication()));
        player.initPlayer(new QNRTPlayerSetting());
        expect("state " + STATE_INIT);
        // The second play comes in STATE_READY with no stop in between. The exact match in expect
        // means it yields READY again and no other state or error.
        for (int i = 0; i < 2; i++) {
            play(server.streamUrl("/live/open"));
            expect("state " + STATE_READY);
        }
    }

    @Test
    public void refusalsAndNoServerGiveTheirErrorsOnlyTheFirstIsReported() throws Exception {
        int deadPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // later play to it is refused at connect.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        // a server that accepts the play but sends no answer
        HttpServer noAnswer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noAnswer.createContext("/rtc/v1/play", x -> {
            // Length 10 matches the 10-byte body. The reply has code 0 but no answer in it.
            x.sendResponseHeaders(200, 10);
            x.getResponseBody().write("{\"code\":0}".getBytes());
            x.close();
        });
        noAnswer.start();
        String good = server.streamUrl("/live/open");
        player.initPlayer(new QNRTPlayerSetting());
        expect("state " + STATE_INIT);
        // 403, 404, 400 for a stream URL that is not webrtc://, and an answer that can't be set
        String[][] cases = {{server.streamUrl("/live/paid?token=bad"), "20002"},
                {server.streamUrl("/live/none"), "20003"}, {good.replace("webrtc:", "rtmp:"), "20004"},
                {"webrtc://127.0.0.1:" + noAnswer.getAddress().getPort() + "/live/open", "20005"}};
        // After each error, a play of the good URL reaches READY, so a new play leads out of
        // STATE_ERROR.
        for (String[] c : cases) {
            play(c[0]);
            expect("error " + c[1]);
            play(good);
            expect("state " + STATE_READY);
        }
        noAnswer.stop(0);
        play("webrtc://127.0.0.1:" + deadPort + "/live/open");
        expect("error " + QNError.QN_NETWORK_ERROR);
        // The state is read straight after expect, so STATE_ERROR holds while no new call is made.
        assertEquals(STATE_ERROR, player.getPlayerState());
        // a second error in STATE_ERROR is dropped; the stop after it is still seen
        play(server.streamUrl("/live/none"));
        player.stopPlay();
        expect("state " + STATE_STOP);
    }

    @Test
    public void controlsActOnlyInTheStatesThatAllowThem() throws Exception {
        // skipped in STATE_IDLE and STATE_INIT
        player.setVolume(0.5f);
        player.initPlayer(new QNRTPlayerSetting());
        player.setVolume(0.5f);
        // A stopPlay in STATE_INIT emits nothing, which is why INIT is the only event expected
        // here.
        player.stopPlay();
        expect("state " + STATE_INIT);
        // Neither earlier setVolume took effect, so the volume is still its default of 1.0.
        assertEquals(1.0f, player.getVolume(), 0);

        play(server.streamUrl("/live/open"));
        expect("state " + STATE_READY);
        player.setVolume(1.5f); // out of [0, 1]: dropped
        player.setVolume(0.25f);
        assertEquals(0.25f, player.getVolume(), 0);
        player.muteAudio(true);
        player.muteVideo(true);
        AudioTrack audio = field("audioTrack");
        VideoTrack video = field("videoTrack");
        assertFalse(audio.enabled() || video.enabled());
        // The accepted volume is applied to the live audio track as well as stored.
        assertEquals(0.25, audio.getVolume(), 0);

        player.stopPlay();
        // Tracks are already gone before the looper runs, while STOP arrives only through expect.
        assertFalse(player.hasVideo() || player.hasAudio());
        expect("state " + STATE_STOP);
        // skipped in STATE_STOP, and after release (STATE_IDLE)
        player.stopPlay();
        player.releasePlayer();
        play(server.streamUrl("/live/open"));
        player.setVolume(0.75f);
        // Release's IDLE is the only event: the play after it produces no state or error.
        expect("state " + STATE_IDLE);
        // The 0.75 set after release was dropped, so the value from READY remains.
        assertEquals(0.25f, player.getVolume(), 0);
    }

    @Test
    public void theVolumeSetReachesTheAudioTrackOfTheNextPlay() throws Exception {
        player.initPlayer(new QNRTPlayerSetting());
        expect("state " + STATE_INIT);
        play(server.streamUrl("/live/open"));
        expect("state " + STATE_READY);
        // on replay, and set while no track is there (STATE_STOP)
        player.setVolume(0.25f);
        play(server.streamUrl("/live/paid?token=k1"));
        expect("state " + STATE_READY);
        assertEquals(0.25, this.<AudioTrack>field("audioTrack").getVolume(), 0);
        player.stopPlay();
        expect("state " + STATE_STOP);
        // Set in STATE_STOP, when no audio track exists: the volume is kept and applied to the
        // next play's track.
        player.setVolume(0.5f);
        play(server.streamUrl("/live/open"));
        expect("state " + STATE_READY);
        assertEquals(0.5, this.<AudioTrack>field("audioTrack").getVolume(), 0);
    }

    @Test
    public void connectionStopsBeforeAPlayAndReleasesItsFactory() throws Exception {
        // The loop below polls this list without idling any looper, so events are expected from
        // other threads. CopyOnWriteArrayList allows that concurrent add and read.
        List<Integer> seen = new CopyOnWriteArrayList<>();
        WebRtcPlayer rtc = new WebRtcPlayer(RuntimeEnvironment.getApplication(), new QNRTPlayerSetting(),
                new PlayerListener() {
                    @Override public void onLog(PlayerEvent info) {
                        seen.add(info.getType());
                    }

                    @Override public void onError(QNError error) {
                        seen.add(error.mCode);
                    }
                });
        // nothing to stop yet; the play after it still runs
        rtc.stop();
        rtc.play(new QNRTPlayerUrl().setURL(server.streamUrl("/live/open")));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s of wall time for STARTED. An error code could also land in the list,
        // but the test checks only for STARTED.
        while (!seen.contains(PlayerEvent.STARTED) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(seen.contains(PlayerEvent.STARTED));
        // Reads rtc's session field, then that session's factory field, both by reflection.
        PeerConnectionFactory factory = field(field(rtc, "session"), "factory");
        rtc.release();
        // A factory that release has disposed refuses to create a peer connection. This shows
        // release freed it and did not just drop the reference.
        assertThrows(IllegalStateException.class,
                () -> factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), null));
    }

    @Test
    public void debugFileGetsThePlayersLogRollsAtThreeMegabytesAndKeepsThreeFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "QNRTPlayerLog");
        // mkdirs must create the folder, so it must not exist before the test.
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 3; i++) {
            File old = new File(dir, "old" + i + ".log");
            Files.write(old.toPath(), new byte[1]);
            // old0, old1 and old2 are dated 3, 2 and 1 minutes back. Once two new files exist
            // there are five, and keeping three leaves only old2.log, the newest old file.
            old.setLastModified(System.currentTimeMillis() - (3 - i) * 60000L);
        }
        // the process log (robolectric.logging) is opened anew by each sandbox of the run, at its own offset:
        // this one appends, so its lines come at the end that logcat follows
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("robolectric.logging"), true), true);
        player.initPlayer(new QNRTPlayerSetting());
        QNConfiguration conf = new QNConfiguration();
        conf.setConfigure(QNConfiguration.CONF_DEBUG_FILE, true);
        player.configurePlayer(conf);
        // stopPlay in STATE_INIT is skipped; the first file below must contain the "skip in" line
        // it logs.
        player.stopPlay();
        // the player's own lines reach the file through the process log (robolectric.logging) and logcat
        File first = awaitFile(dir, f -> read(f).contains("Log file is enabled") && read(f).contains("skip in"));
        // more of the process log: the file rolls at the first line after it reached 3 MB
        String big = "x".repeat(1536 * 1024);
        Log.i("test", big);
        Log.i("test", big);
        awaitFile(dir, f -> f.equals(first) && f.length() >= 3 * 1024 * 1024);
        // file names have one-second resolution
        Thread.sleep(1100);
        Log.i("test", "next");
        // Leaves out the first file, the old ones and an empty file, so the match is the new file
        // after the roll.
        File second = awaitFile(dir, f -> !f.equals(first) && f.length() > 0 && !f.getName().startsWith("old"));
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(names);
        List<String> expected = new ArrayList<>(Arrays.asList("old2.log", first.getName(), second.getName()));
        Collections.sort(expected);
        assertEquals(expected, names);
    }

    private static String read(File f) {
        try {
            // A read that fails gives "", so a file caught mid-write just does not match yet.
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static File awaitFile(File dir, java.io.FileFilter filter) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        File[] found;
        // Polls every 20 ms for up to 10 s of wall time.
        while ((found = dir.listFiles(filter)).length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly one file must match: none after the timeout fails, and so do two.
        assertEquals(1, found.length);
        return found[0];
    }
}
