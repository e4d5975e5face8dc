/*
 * Exercises CallActivity on its own, built from a hand-made intent that points at a local
 * RoomServer over plain http, with camera and audio granted up front. Helpers wait either for the
 * hangup button to show, taken as joined, or for the activity to finish, and then read the
 * CallCenterResult it set. The tests cover a normal hang-up and back press, bad intents and denied
 * permission, and a refused join or a failing or vanished server. They also cover recreation and
 * leaving before the join completes.
 */
package com.zenvonix.faceoff.callcenter.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.zenvonix.faceoff.callcenter.CallCenterResult;
import com.zenvonix.faceoff.callcenter.R;
import com.zenvonix.faceoff.callcenter.ServiceTls;

import example.service.RoomServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private RoomServer rooms;
    /**
     * Only scheme, host and port; the room name travels separately in the ROOMID extra.
     */
    private String roomUrl;

    @Before
    public void startRoomServer() throws Exception {
        ServiceTls.serverContext(); // the screen's OkHttp client reads the trust store
        rooms = new RoomServer(new InetSocketAddress("127.0.0.1", 0), null);
        rooms.start();
        roomUrl = "http://127.0.0.1:" + rooms.getPort();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopRoomServer() {
        rooms.stop();
    }

    /**
     * A null url leaves the intent without data, and a null roomId is still put as an extra, so
     * both missing cases reach the activity.
     */
    private static CallActivity start(String url, String roomId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * Also checks that the activity's result code equals the code inside the parcelled result, so
     * the two cannot drift apart.
     */
    private static CallCenterResult.ResultCode result(CallActivity activity) throws Exception {
        ServiceTls.await(activity::isFinishing);
        CallCenterResult result = shadowOf(activity).getResultIntent().getParcelableExtra("call_response_code");
        assertEquals(result.getResultCode().getCode(), shadowOf(activity).getResultCode());
        return result.getResultCode();
    }

    private static CallActivity joined(CallActivity activity) throws Exception {
        ServiceTls.await(() -> activity.findViewById(R.id.hangupButton).isShown());
        return activity;
    }

    @Test
    public void joinsRoomAndEndsCallWithSuccess() throws Exception {
        CallActivity activity = joined(start(roomUrl, "room-1"));
        assertEquals("Connected to room room-1", ((TextView) activity.findViewById(R.id.callStatusTV)).getText().toString());
        // The room server lists one client per joined screen.
        assertEquals(1, rooms.getClients("room-1").size());
        activity.findViewById(R.id.hangupButton).performClick();
        assertEquals(CallCenterResult.ResultCode.SUCCESS, result(activity));
        // Leaving completes after the finish, so the room is polled until empty before it is
        // joined again.
        ServiceTls.await(() -> rooms.getClients("room-1").isEmpty());

        activity = joined(start(roomUrl, "room-1"));
        activity.onBackPressed();
        assertEquals(CallCenterResult.ResultCode.SUCCESS, result(activity));
    }

    @Test
    public void checksIntentAndPermissions() throws Exception {
        // Missing data or a host with a space gives ROOM_URL_NOT_FOUND; a missing room id or one
        // containing a slash gives INCORRECT_ROOM_ID.
        assertEquals(CallCenterResult.ResultCode.ROOM_URL_NOT_FOUND, result(start(null, "room-1")));
        assertEquals(CallCenterResult.ResultCode.INCORRECT_ROOM_ID, result(start(roomUrl, null)));
        assertEquals(CallCenterResult.ResultCode.INCORRECT_ROOM_ID, result(start(roomUrl, "room/1")));
        assertEquals(CallCenterResult.ResultCode.ROOM_URL_NOT_FOUND, result(start("http://bad host", "room-1")));

        // With RECORD_AUDIO denied the activity asks for permissions, camera first; the test
        // answers that request itself with code 1 and audio denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CallActivity activity = start(roomUrl, "room-1");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(CallCenterResult.ResultCode.PERMISSIONS_NOT_GRANTED, result(activity));
        // The screen whose permission was denied never joined the room.
        assertTrue(rooms.getClients("room-1").isEmpty());
    }

    @Test
    public void refusedOrDroppedJoinIsDisconnected() throws Exception {
        // With two clients already in room-1, the third join is refused and reported as
        // DISCONNECTED.
        joined(start(roomUrl, "room-1"));
        joined(start(roomUrl, "room-1"));
        assertEquals(CallCenterResult.ResultCode.DISCONNECTED, result(start(roomUrl, "room-1")));

        MockWebServer server = new MockWebServer();
        // Replies are served in order: the 503 gives DISCONNECTED, the non-JSON body gives ERROR,
        // and after shutdown the refused connection gives DISCONNECTED again.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("not json"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "http://127.0.0.1:" + server.getPort();
        assertEquals(CallCenterResult.ResultCode.DISCONNECTED, result(start(url, "room-1")));
        assertEquals(CallCenterResult.ResultCode.ERROR, result(start(url, "room-1")));
        server.shutdown();
        assertEquals(CallCenterResult.ResultCode.DISCONNECTED, result(start(url, "room-1")));
    }

    @Test
    public void recreatedScreenLeavesRoom() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).setData(Uri.parse(roomUrl));
        // setup() runs the full create-to-resume sequence; recreate() then destroys the screen and
        // rebuilds it from the same intent.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class,
                intent.putExtra("org.appspot.apprtc.ROOMID", "room-7")).setup();
        joined(controller.get());
        String old = rooms.getClients("room-7").get(0);
        joined(controller.recreate().get());
        // The rebuilt screen joins as a new client, and the old client id must leave the room once
        // the destroyed screen is gone.
        ServiceTls.await(() -> !rooms.getClients("room-7").contains(old));
    }

    @Test
    public void backBeforeJoinIsError() throws Exception {
        // A backlog of 1 and no accept: the connection can be opened but is never answered, so the
        // join stays pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CallActivity activity = start("http://127.0.0.1:" + silent.getLocalPort(), "room-1");
            activity.onBackPressed();
            // The pause lets the work started by the back press run before the result is read;
            // leaving before the join gives ERROR, unlike a hang-up after it.
            Thread.sleep(200);
            assertEquals(CallCenterResult.ResultCode.ERROR, result(activity));
        }
    }
}
