/*
 * Runs the player and pusher views end to end against a loopback stream server, printing every
 * callback the host receives. The recording and camera scopes and Android permissions are granted
 * first, because the pusher reports errors at creation when a scope is refused. The run waits
 * until both views have reported the chosen state codes. It then sends pause and resume to the
 * player and pause to the pusher through event handlers, runs the main looper for two seconds, and
 * prints both states and how many connections the server accepted. Closing the server in the
 * try-with-resources also closes every accepted connection.
 */
package com.syvonix.mop.plugins.apis.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Plays the host: a live-player and a live-pusher view on a loopback stream server, a few control events, every report printed. */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    @Test
    public void playAndPush() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Passing true makes the host print each event string with its full payload.
        LiveHost host = new LiveHost(true);
        AppletScopeManager scopes = new AppletScopeManager(context, "example");
        scopes.setScope("scope.record", true);
        scopes.setScope("scope.camera", true);
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        try (LiveHost.Server server = new LiveHost.Server()) {
            System.out.println("stream server " + server.url());
            AnyLivePlayer player = new AnyLivePlayer(new Host(context, "example"));
            View playerView = player.onCreateLivePlayer(context, host.player(server, "autoplay:true"),
                    new ShowNativeViewParams("player-1", false, false), host);
            AnyLivePusher pusher = new AnyLivePusher(new Host(context, "example"));
            View pusherView = pusher.onCreateLivePusher(context, host.pusher(server, "autopush:true,mode:'FHD'"),
                    new ShowNativeViewParams("pusher-1", false, false), host);
            // The until call advances the main looper in 100 ms steps, for at most 400 rounds, and
            // fails with the event list if either code never arrives.
            host.until(() -> host.has("state 2003") && host.has("state 1002"));
            System.out.println("player state " + player.getState() + ", pusher state " + pusher.getState());

            System.out.println("-- player: pause, resume; pusher: pause");
            // A fresh event handler is made for each call; each control event is answered through
            // the host as "ok" or "fail".
            player.onCreateEventHandler(context, "player-1", playerView).liveplayerPause(Map.of(), host);
            player.onCreateEventHandler(context, "player-1", playerView).liveplayerResume(Map.of(), host);
            pusher.onCreateEventHandler(context, "pusher-1", pusherView).livePusherPause(Map.of(), host);
            // Runs two seconds of looper time so that reports following the pauses are delivered
            // before the states are printed.
            host.idle(2000);
            System.out.println("player state " + player.getState() + ", pusher state " + pusher.getState()
                    + ", connections " + server.clients.size());
        }
    }
}
