/*
 * Drives the live pusher with scopes set through the scope manager and Android permissions granted
 * or denied through Robolectric. It then asserts on the exact event sequence, the pusher's numeric
 * state, the server's connections and the engine's camera position. JUnit makes a new instance for
 * each test method, so each test opens its own server in the constructor and closes it afterwards.
 * The tests cover creation reports with and without scopes, control events, running out of
 * reconnects on a closed server, camera switching through updates, and destroying before a
 * connection is made.
 */
package com.syvonix.mop.plugins.apis.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.syvonix.lib.applet.interfaces.ILivePusher;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.ShowNativeViewParams;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;

import io.anyrtc.live.ArLiveEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LivePusherTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LiveHost host = new LiveHost(false);
    private final AppletScopeManager scopes = new AppletScopeManager(context, "app");
    /**
     * Made in the constructor rather than lazily, so close after each test always has a server to
     * close.
     */
    private final LiveHost.Server server;

    public LivePusherTest() throws IOException {
        server = new LiveHost.Server();
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    private AnyLivePusher create(boolean record, boolean camera, String fields) {
        scopes.setScope("scope.record", record);
        scopes.setScope("scope.camera", camera);
        // Both Android permissions are granted on every create, so here only the scopes decide the
        // outcome; the third case in the first test denies the camera afterwards.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        AnyLivePusher pusher = new AnyLivePusher(new Host(context, "app"));
        pusher.onCreateLivePusher(context, host.pusher(server, fields), new ShowNativeViewParams("pusher", false, false), host);
        return pusher;
    }

    @Test
    public void grantedPermissionsStartCaptureAndRefusedScopesReport() throws Exception {
        AnyLivePusher pusher = create(true, true, "mode:'HD'");
        // With both scopes granted, creation reports two state codes and then "complete", which is
        // a state report without a code.
        assertEquals(List.of("state 2027", "state 1003", "complete"), host.events);
        // the record scope revoked while the page was hidden
        scopes.setScope("scope.record", false);
        // Resuming the page rechecks the record scope, so the revoked scope appends an error at
        // index 3.
        pusher.onPageResume(false);
        assertEquals("error 10002", host.events.get(3));

        host.events.clear();
        create(false, false, "mode:'HD'");
        // With both scopes refused, creation reports one error per scope, record's first, then
        // "complete".
        assertEquals(List.of("error 10002", "error 10001", "complete"), host.events);

        host.events.clear();
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        scopes.setScope("scope.camera", true);
        // The record scope is still refused from the previous create. The camera scope is granted
        // but the camera permission is denied, which gives a different error code from a refused
        // scope.
        new AnyLivePusher(new Host(context, "app")).onCreateLivePusher(context, host.pusher(server, "mode:'HD'"),
                new ShowNativeViewParams("pusher", false, false), host);
        assertEquals(List.of("error 10002", "error 1107013", "complete"), host.events);
    }

    @Test
    public void controlEventsAnswer() throws Exception {
        AnyLivePusher pusher = create(true, true, "mode:'HD'");
        ILivePusher.EventHandler events = pusher.onCreateEventHandler(context, "pusher", new View(context));
        events.livePusherStart(Map.of(), host);
        // Waiting for state 37 and the connection before pausing makes read(0) later target this
        // connection.
        host.until(() -> host.has("state 1002") && pusher.getState() == 37 && server.clients.size() == 1);
        events.livePusherPause(Map.of("CONTROL_TYPE", "byPageLifecycle"), host);
        assertEquals(33, pusher.getState());
        events.livePusherResume(Map.of(), host);
        host.until(() -> pusher.getState() == 37);
        events.livePusherStopPreview(Map.of(), host);
        events.livePusherStartPreview(Map.of(), host);
        events.livePusherStop(Map.of(), host);
        assertEquals(34, pusher.getState());
        // Stop closes the push connection, so the server reads -1.
        assertEquals(-1, server.read(0));
        events.livePusherResume(Map.of(), host);
        assertEquals(34, pusher.getState());
        // Start, pause, resume, stop preview, start preview, stop and the final resume are all
        // answered "ok"; the last resume does not change state 34.
        assertEquals(7, host.count("ok"));
    }

    @Test
    public void fourReconnectsStopPushAndPushWithoutPermissionFails() throws Exception {
        // With the server closed before creation, autopush keeps failing: four "state 1102"
        // reports come, then "state -1307". Three more seconds of looper time bring no fifth
        // report.
        server.close();
        create(true, true, "autopush:true");
        host.until(() -> host.has("state -1307"));
        assertEquals(4, host.count("state 1102"));
        host.idle(3000);
        assertEquals(4, host.count("state 1102"));

        host.events.clear();
        AnyLivePusher refused = create(false, false, "mode:'SD'");
        // Starting without scopes is answered through onError, whose text is recorded here, and no
        // "state 1001" is reported.
        refused.onCreateEventHandler(context, "pusher", new View(context)).livePusherStart(Map.of(), host);
        assertTrue(host.has("error invokeLivePusherTask:fail"));
        assertFalse(host.has("state 1001"));
    }

    @Test
    public void cameraTurnedOnWithNewPositionUsesItAndPositionAloneSwitches() {
        AnyLivePusher pusher = create(true, true, "enableCamera:false");
        // The update gives devicePosition 'back' without enableCamera:false. The engine's device
        // manager must then report a back camera straight away.
        pusher.onUpdateLivePusher(context, host.pusher(server, "devicePosition:'back'"),
                new ShowNativeViewParams("pusher", false, false), new View(context));
        assertFalse(ArLiveEngine.getInstance().getDeviceManager().isFrontCamera());
        // An update that changes only the position switches the camera back to front.
        pusher.onUpdateLivePusher(context, host.pusher(server, "devicePosition:'front'"),
                new ShowNativeViewParams("pusher", false, false), new View(context));
        assertTrue(ArLiveEngine.getInstance().getDeviceManager().isFrontCamera());
    }

    @Test
    public void destroyBeforeConnectSendsNoTimeoutError() throws Exception {
        server.close();
        AnyLivePusher pusher = create(true, true, "autopush:true");
        // Destroys the pusher while its connection to the closed server is still failing; seven
        // seconds of looper time must then bring no "state -1307".
        pusher.onDestroyLivePusher(context, "pusher", new View(context));
        host.idle(7000);
        assertFalse(host.has("state -1307"));
    }
}
