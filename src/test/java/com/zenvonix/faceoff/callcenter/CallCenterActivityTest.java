package com.zenvonix.faceoff.callcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenvonix.faceoff.callcenter.apprtc.CallActivity;

import example.service.RoomServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallCenterActivityTest {
    /**
     * Prefix of every intent extra key the call screen reads; the tests append names such as
     * ROOMID or VIDEO_WIDTH to it.
     */
    private static final String P = "org.appspot.apprtc.";
    /** The call-center API at service.example:443 (127.0.0.1 by the run's hosts file). */
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, so queued replies and recorded requests never carry over from
        // one test to the next.
        server = new MockWebServer();
        // The TLS context comes from ServiceTls, whose CA is written into the run's trust store,
        // so the activity's HTTPS client accepts this server's certificate.
        server.useHttps(ServiceTls.serverContext().getSocketFactory(), false);
        // The fixed port matches the service address in the field comment; start fails if the port
        // is taken or cannot be bound.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Queues the reply before the activity is built, so it is already waiting when the request
     * arrives; a null reply queues nothing, for cases where the test queues its own response or
     * expects no request.
     */
    private CallCenterActivity start(String reply) {
        if (reply != null) {
            server.enqueue(new MockResponse().setBody(reply));
        }
        return Robolectric.buildActivity(CallCenterActivity.class).setup().get();
    }

    /**
     * The reply arrives asynchronously, so this keeps running the main looper and re-checking
     * until an activity has been started for result.
     */
    private static ShadowActivity.IntentForResult awaitCall(CallCenterActivity activity) throws Exception {
        return ServiceTls.await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Waits for finish, then checks that both the activity's result code and the status text agree
     * with the CallCenterResult parcelled under call_response_code, and returns the code for the
     * test to compare with the number it expects.
     */
    private static int awaitResult(CallCenterActivity activity) throws Exception {
        ServiceTls.await(activity::isFinishing);
        CallCenterResult result = shadowOf(activity).getResultIntent().getParcelableExtra("call_response_code");
        assertEquals(result.getResultCode().getCode(), shadowOf(activity).getResultCode());
        assertEquals(result.getResultCode().getMessage(), ((TextView) activity.findViewById(R.id.statusTV)).getText().toString());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void roomReplyStartsCallScreenWithRoomAndSettings() throws Exception {
        // The room URL is split: scheme, host and port become the intent data, and the last path
        // segment becomes ROOMID; the /r/ segment between them reaches neither.
        ShadowActivity.IntentForResult call = awaitCall(start("{\"url\": \"https://rooms.example:8443/r/room-42\"}"));
        RecordedRequest request = server.takeRequest();
        // The activity posts a JSON body carrying a userName to the Connect path; takeRequest
        // returns the first request the server received.
        assertEquals("POST /api/v1.0/Call/Connect HTTP/1.1", request.getRequestLine());
        assertEquals("{\"userName\":\"username\"}", request.getBody().readUtf8());

        Intent intent = call.intent;
        // Request code 1 is what onActivityResult sees when the call screen returns.
        assertEquals(1, call.requestCode);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://rooms.example:8443", intent.getDataString());
        assertEquals("room-42", intent.getStringExtra(P + "ROOMID"));
        // the defaults of res/xml/preferences.xml
        assertEquals(1280, intent.getIntExtra(P + "VIDEO_WIDTH", -1));
        assertEquals(720, intent.getIntExtra(P + "VIDEO_HEIGHT", -1));
        assertEquals(30, intent.getIntExtra(P + "VIDEO_FPS", -1));
        assertEquals(0, intent.getIntExtra(P + "VIDEO_BITRATE", -1));
        assertEquals("VP8", intent.getStringExtra(P + "VIDEOCODEC"));
        assertEquals("OPUS", intent.getStringExtra(P + "AUDIOCODEC"));
        assertTrue(intent.getBooleanExtra(P + "VIDEO_CALL", false));
        assertFalse(intent.getBooleanExtra(P + "LOOPBACK", true));
        assertTrue(intent.getBooleanExtra(P + "DATA_CHANNEL_ENABLED", false));
        // With the default preferences the call screen gets -1 for ID and an empty PROTOCOL
        // string.
        assertEquals(-1, intent.getIntExtra(P + "ID", 0));
        assertEquals("", intent.getStringExtra(P + "PROTOCOL"));
    }

    @Test
    public void errorPaths() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network info can be put back after the offline case; with no active
        // network the activity finishes with 131 and never reaches the server.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(131, awaitResult(start(null)));
        // Zero requests shows that the connectivity check runs before any HTTP call.
        assertEquals(0, server.getRequestCount());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // A 500 reply, an empty JSON object and a URL whose path lacks the /r/ segment all end
        // with result 124.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(124, awaitResult(start(null)));
        assertEquals(124, awaitResult(start("{}")));
        assertEquals(124, awaitResult(start("{\"url\": \"https://rooms.example/room-42\"}")));

        // An ftp URL ends in no result code: the activity shows an error dialog, starts nothing
        // and stays open, and the message carries the scheme and host but not the path.
        CallCenterActivity activity = start("{\"url\": \"ftp://rooms.example/r/room-42\"}");
        AlertDialog dialog = ServiceTls.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("The URL or room name is invalid: ftp://rooms.example", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());

        // With the server down the connection itself fails, which gives 123 rather than the 124
        // seen for replies the activity rejects.
        server.shutdown();
        assertEquals(123, awaitResult(start(null)));
    }

    @Test
    public void settingsFromPreferences() throws Exception {
        // commit writes synchronously, so the activity built next reads these values; strings such
        // as "640 x 480" and "15 fps" are parsed into numbers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("resolution_preference", "640 x 480").putString("fps_preference", "15 fps")
                .putString("maxvideobitrate_preference", "Manual").putString("maxvideobitratevalue_preference", "2000")
                .putString("startaudiobitratevalue_preference", "64").commit();
        Intent intent = awaitCall(start("{\"url\": \"https://rooms.example/r/room-42\"}")).intent;
        assertEquals(640, intent.getIntExtra(P + "VIDEO_WIDTH", -1));
        assertEquals(480, intent.getIntExtra(P + "VIDEO_HEIGHT", -1));
        assertEquals(15, intent.getIntExtra(P + "VIDEO_FPS", -1));
        // Manual as maxvideobitrate_preference makes the stored 2000 count for VIDEO_BITRATE.
        assertEquals(2000, intent.getIntExtra(P + "VIDEO_BITRATE", -1));
        // the value counts only when its type is not the default one
        assertEquals(0, intent.getIntExtra(P + "AUDIO_BITRATE", -1));

        // Second run: "wide x 480" and an fps string without " fps" give 0 for width, height and
        // fps rather than an error. Default video bitrate drops the 2000 to 0, and Manual audio
        // bitrate makes the 64 stored earlier count.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("resolution_preference", "wide x 480").putString("fps_preference", "15")
                .putString("maxvideobitrate_preference", "Default").putString("startaudiobitrate_preference", "Manual").commit();
        intent = awaitCall(start("{\"url\": \"https://rooms.example/r/room-42\"}")).intent;
        assertEquals(0, intent.getIntExtra(P + "VIDEO_WIDTH", -1));
        assertEquals(0, intent.getIntExtra(P + "VIDEO_HEIGHT", -1));
        assertEquals(0, intent.getIntExtra(P + "VIDEO_FPS", -1));
        assertEquals(0, intent.getIntExtra(P + "VIDEO_BITRATE", -1));
        assertEquals(64, intent.getIntExtra(P + "AUDIO_BITRATE", -1));
    }

    @Test
    public void callScreenResultIsReturned() throws Exception {
        // A real room server on a free loopback port over plain http (null TLS context), so
        // CallActivity can actually join room-42.
        RoomServer rooms = new RoomServer(new InetSocketAddress("127.0.0.1", 0), null);
        rooms.start();
        // Granted before the call screen is built, so it does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try {
            CallCenterActivity activity = start("{\"url\": \"http://127.0.0.1:" + rooms.getPort() + "/r/room-42\"}");
            Intent call = awaitCall(activity).intent;
            // Robolectric does not launch the started intent, so the test builds CallActivity from
            // it directly.
            CallActivity callActivity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
            ServiceTls.await(() -> rooms.getClients("room-42").size() == 1);
            ServiceTls.await(() -> callActivity.findViewById(R.id.hangupButton).isShown());
            // The back press ends the call; receiveResult then delivers the call screen's result
            // to the caller's onActivityResult.
            callActivity.onBackPressed();
            shadowOf(activity).receiveResult(call, shadowOf(callActivity).getResultCode(), shadowOf(callActivity).getResultIntent());
            CallCenterResult result = shadowOf(activity).getResultIntent().getParcelableExtra("call_response_code");
            assertEquals(CallCenterResult.ResultCode.SUCCESS, result.getResultCode());
            // SUCCESS comes out as result code 111, and the caller finishes after passing it on.
            assertEquals(111, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        } finally {
            rooms.stop();
        }
    }
}
