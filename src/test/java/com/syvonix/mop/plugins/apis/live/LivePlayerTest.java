/*
 * Drives the live player against the loopback server and asserts on the host's event strings, the
 * player's numeric state and the server's connections. Each test creates a player with autoplay
 * and waits for its reports. It then hides the view, sends control events, closes the server so
 * reconnects fail, or drops connections so the player retries. The retry tests count the "state
 * 2103" reports before a final report, and check that pause, stop, hide or a new play change that
 * count.
 */
package com.syvonix.mop.plugins.apis.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LiveHost host = new LiveHost(false);
    private final ShowNativeViewParams viewParams = new ShowNativeViewParams("player", false, false);
    /**
     * Made by the first create and shared by any later player in the same test; close needs at
     * least one create to have run, as every test does.
     */
    private LiveHost.Server server;

    @After
    public void close() throws IOException {
        server.close();
    }

    private AnyLivePlayer create(String fields) throws Exception {
        // Made lazily, so a second player in the same test connects to the same server and its
        // connection appears in the same clients list.
        if (server == null) server = new LiveHost.Server();
        AnyLivePlayer player = new AnyLivePlayer(new Host(context, "app"));
        player.onCreateLivePlayer(context, host.player(server, fields), viewParams, host);
        return player;
    }

    @Test
    public void autoplayReachesPlayingReportsAndHideStops() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        host.until(() -> host.has("state 2003") && host.has("volume 100"));
        assertTrue(host.events.containsAll(List.of("state 2007", "state 2001", "state 2002", "state 2004", "net")));
        assertEquals(27, player.getState());

        // Updating a playing view with hide:true must move the player to state 24 and close its
        // connection, which read(0) sees as -1.
        player.onUpdateLivePlayer(context, host.player(server, "autoplay:true,hide:true"), viewParams, new View(context));
        assertEquals(24, player.getState());
        assertEquals(-1, server.read(0));
    }

    @Test
    public void controlEventsAnswerAndPlayOnHiddenViewFails() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        // Waiting for the connection as well makes index 0 in the later read refer to it.
        host.until(() -> host.has("state 2001") && server.clients.size() == 1);
        ILivePlayer.EventHandler events = player.onCreateEventHandler(context, "player", new View(context));
        events.livePlayerMute(Map.of(), host);
        assertTrue(player.getLivePlayerParams().getMuted());
        events.liveplayerPause(Map.of(), host);
        assertEquals(23, player.getState());
        events.liveplayerResume(Map.of(), host);
        assertEquals(22, player.getState());
        events.liveplayerStop(Map.of(), host);
        assertEquals(24, player.getState());
        assertEquals(-1, server.read(0));
        // Play after stop opens a second connection, so clients grows to 2.
        events.livePlayerPlay(Map.of(), host);
        host.until(() -> server.clients.size() == 2);
        // Mute, pause, resume, stop and play are each answered "ok", which makes five.
        assertEquals(5, host.count("ok"));

        // Uses the same server. With hide:true, an explicit play is answered "fail" and the new
        // player's state stays 21.
        AnyLivePlayer hidden = create("autoplay:true,hide:true");
        hidden.onCreateEventHandler(context, "player", new View(context)).livePlayerPlay(Map.of(), host);
        assertEquals("fail", host.events.get(host.events.size() - 1));
        assertEquals(21, hidden.getState());
    }

    @Test
    public void internalStopRetriesThreeTimesThenReportsLost() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        host.until(() -> host.has("state 2001") && server.clients.size() == 1);
        // Closing the server refuses every reconnect, so three "state 2103" reports are followed
        // by "state -2301" and state 26.
        server.close();
        host.until(() -> host.has("state -2301"));
        assertEquals(3, host.count("state 2103"));
        assertEquals(26, player.getState());
    }

    @Test
    public void playingReportEndsRetries() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        host.until(() -> host.has("state 2001") && server.clients.size() == 1);
        // After a drop the server still listens, so the first retry connects and brings a second
        // "state 2001". Ten further seconds of looper time bring no second retry and no loss
        // report.
        server.drop();
        host.until(() -> host.count("state 2001") == 2);
        host.idle(10_000);
        assertEquals(1, host.count("state 2103"));
        assertFalse(host.has("state -2301"));
        host.until(() -> player.getState() == 27);
    }

    @Test
    public void pauseStopOrHideDuringRetryHoldsOffRestarts() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        ILivePlayer.EventHandler events = player.onCreateEventHandler(context, "player", new View(context));
        host.until(() -> host.has("state 2001") && server.clients.size() == 1);
        server.drop();
        // The player enters state 25 after each drop.
        host.until(() -> player.getState() == 25);
        // A pause while in state 25 suppresses the retry: ten seconds bring no "state 2103" and
        // the state stays 23. Resume returns to 25, and the single retry then connects.
        events.liveplayerPause(Map.of(), host);
        host.idle(10_000);
        assertEquals(23, player.getState());
        assertFalse(host.has("state 2103"));
        events.liveplayerResume(Map.of(), host);
        assertEquals(25, player.getState());
        host.until(() -> host.count("state 2001") == 2);
        assertEquals(1, host.count("state 2103"));

        server.drop();
        host.until(() -> player.getState() == 25);
        // A stop while in state 25 cancels the retry, so the count stays at 1 after ten seconds.
        events.liveplayerStop(Map.of(), host);
        host.idle(10_000);
        assertEquals(24, player.getState());
        assertEquals(1, host.count("state 2103"));

        // a stop ended the retry, so the next drop is retried again
        events.livePlayerPlay(Map.of(), host);
        host.until(() -> host.count("state 2001") == 3);
        server.drop();
        host.until(() -> player.getState() == 25);
        // Hiding through an update while in state 25 also cancels the retry: the count stays 1,
        // and no fourth connection is made.
        player.onUpdateLivePlayer(context, host.player(server, "autoplay:true,hide:true"), viewParams, new View(context));
        host.idle(10_000);
        assertEquals(24, player.getState());
        assertEquals(1, host.count("state 2103"));
        assertEquals(3, server.clients.size());
    }

    @Test
    public void playDuringRetryRetriesTheNewStream() throws Exception {
        AnyLivePlayer player = create("autoplay:true");
        host.until(() -> host.has("state 2001") && server.clients.size() == 1);
        server.drop();
        host.until(() -> player.getState() == 25);
        server.close();
        // Play while in state 25 restarts on the closed server. Exactly three "state 2103" reports
        // follow, so the earlier pending retry adds none of its own.
        player.onCreateEventHandler(context, "player", new View(context)).livePlayerPlay(Map.of(), host);
        host.until(() -> host.has("state -2301"));
        assertEquals(3, host.count("state 2103"));
        assertEquals(26, player.getState());
    }
}
