/*
 * Runs the whole flow end to end, with both servers sharing one TLS context, and prints each step;
 * it asserts nothing beyond what ServiceTls.await waits for, so its output is the record of the
 * run.
 */
package com.zenvonix.faceoff.callcenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvonix.faceoff.callcenter.apprtc.CallActivity;

import example.service.CallCenterServer;
import example.service.RoomServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The program's start under Robolectric: CallCenterActivity asks the stand-in call center at
 * service.example (127.0.0.1:443 by the run's hosts file) for a room, the call screen joins it on
 * the stand-in room server and hangs up; then the same with the call center stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCenterExample {

    @Test
    public void joinedCallThenServerStopped() throws Exception {
        SSLContext tls = ServiceTls.serverContext();
        // The room server listens on a free port with the same certificate, so an https URL naming
        // service.example is valid for it.
        RoomServer rooms = new RoomServer(new InetSocketAddress("127.0.0.1", 0), tls);
        rooms.start();
        // The call center is given the room server's base URL under the service.example host so
        // the certificate name matches; port 443 matches the address in the class comment.
        CallCenterServer callCenter = new CallCenterServer(new InetSocketAddress("127.0.0.1", 443), tls,
                "https://service.example:" + rooms.getPort());
        callCenter.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try {
            System.out.println("== call center running");
            final CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
            // Waits until the room reply has arrived and the activity has started the call screen.
            ShadowActivity.IntentForResult started = ServiceTls.await(() -> shadowOf(activity).getNextStartedActivityForResult());
            Intent call = started.intent;
            System.out.println("call screen started for " + call.getData() + ", room " + call.getStringExtra("org.appspot.apprtc.ROOMID"));

            final CallActivity callActivity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
            final View hangup = callActivity.findViewById(R.id.hangupButton);
            // The tests treat a visible hangup button as the sign that the screen has joined, so
            // the client list printed next includes it.
            ServiceTls.await(() -> hangup.getVisibility() == View.VISIBLE);
            System.out.println("call screen shows: " + ((TextView) callActivity.findViewById(R.id.callStatusTV)).getText());
            String roomId = call.getStringExtra("org.appspot.apprtc.ROOMID");
            System.out.println("clients in the room: " + rooms.getClients(roomId));
            hangup.performClick();
            // Hanging up must remove the client from the room server before the result is passed
            // back to the caller.
            ServiceTls.await(() -> rooms.getClients(roomId).isEmpty());
            System.out.println("hung up; clients in the room: " + rooms.getClients(roomId));
            shadowOf(activity).receiveResult(call, shadowOf(callActivity).getResultCode(), shadowOf(callActivity).getResultIntent());
            print(activity);
        } finally {
            // Both servers stop even if a wait times out, which frees port 443 for the second
            // half.
            callCenter.stop();
            rooms.stop();
        }

        System.out.println("== call center stopped");
        // With the call center down the activity finishes by itself with a failure code, so the
        // wait is on isFinishing instead of on a started activity.
        final CallCenterActivity activity = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
        ServiceTls.await(activity::isFinishing);
        print(activity);
    }

    private static void print(Activity activity) {
        // Reads the same CallCenterResult extra the tests check, printing its enum and message
        // next to the activity's raw result code.
        CallCenterResult result = shadowOf(activity).getResultIntent().getParcelableExtra("call_response_code");
        System.out.println("statusTV: " + ((TextView) activity.findViewById(R.id.statusTV)).getText());
        System.out.println("result: " + shadowOf(activity).getResultCode() + " " + result.getResultCode()
                + " (" + result.getResultCode().getMessage() + ")");
    }
}
