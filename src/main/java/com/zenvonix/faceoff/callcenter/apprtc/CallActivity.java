/*
 * onCreate checks the intent, then either joins at once or first asks for camera and microphone;
 * onRequestPermissionsResult picks up the same path. joinRoom posts asynchronously, and its
 * callback runs on an OkHttp thread. That callback reaches the UI only through runOnUiThread,
 * either to finish with a code or to show the joined state. clientId is the shared state: the join
 * callback writes it, and leaveRoom on the main thread reads and clears it, hence volatile. The
 * activity result is set early and overwritten as the call progresses, so finish always delivers
 * the latest code.
 */
package com.zenvonix.faceoff.callcenter.apprtc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvonix.faceoff.callcenter.CallCenterResult;
import com.zenvonix.faceoff.callcenter.R;
import com.zenvonix.faceoff.callcenter.network.ApiClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call screen: joins the room given by the intent data (room server URL) and the room ID
 * extra, shows the call until it is hung up, and returns a CallCenterResult under
 * "call_response_code". Camera, audio and the peer connection are not part of this screen.
 */
public class CallActivity extends Activity {
    /**
     * Both permissions are required before joining. Request code 1, used in onCreate and
     * onRequestPermissionsResult, must match in both places.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private OkHttpClient httpClient;
    private TextView statusView;
    private Button hangupButton;
    /**
     * Set only after both intent checks pass. leaveRoom uses it only when clientId is set, which
     * requires a completed join.
     */
    private String roomUrl;
    private String roomId;
    /**
     * Set by the room server's reply to the join; null until the call is joined.
     */
    private volatile String clientId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until a call is joined, every way out of this screen returns ERROR.
        setCallResult(CallCenterResult.ResultCode.ERROR);

        setContentView(R.layout.activity_call);
        statusView = (TextView) findViewById(R.id.callStatusTV);
        hangupButton = (Button) findViewById(R.id.hangupButton);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUp();
            }
        });

        // One client per screen. Its dispatcher is what leaveRoom cancels, so only requests sent
        // through this client are dropped on leave. The 30-second connect and read limits bound
        // how long a join can hang before onFailure fires.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Uri roomUri = getIntent().getData();
        // The launching side must use exactly this extra key, or roomId is null and the screen
        // ends with INCORRECT_ROOM_ID.
        roomId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        // A room URL that OkHttp cannot parse (bad host, port out of range) counts as none.
        if (roomUri == null || HttpUrl.parse(roomUri.toString()) == null) {
            finishWithResult(CallCenterResult.ResultCode.ROOM_URL_NOT_FOUND);
        } else if (roomId == null || !roomId.matches("[\\w-]+")) {
            finishWithResult(CallCenterResult.ResultCode.INCORRECT_ROOM_ID);
        } else {
            // The unparsed string is kept, and the join and leave URLs are built by appending path
            // text to it.
            roomUrl = roomUri.toString();
            if (hasPermissions()) {
                joinRoom();
            } else {
                // The request is asynchronous. onCreate returns here and the join continues in
                // onRequestPermissionsResult.
                requestPermissions(PERMISSIONS, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is never read; the permissions are checked again instead. A request
        // interrupted with empty arrays therefore ends as PERMISSIONS_NOT_GRANTED, unless both
        // permissions are already held.
        if (requestCode == 1) {
            if (hasPermissions()) {
                joinRoom();
            } else {
                finishWithResult(CallCenterResult.ResultCode.PERMISSIONS_NOT_GRANTED);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends a joined call like the hang-up button; before the join it returns ERROR.
        hangUp();
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            // Passing this process's pid and uid asks about this app's own grants.
            if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * POSTs to <room URL>/join/<room ID>. A reply {"result": "SUCCESS", "params": {"client_id": ...}}
     * joins the call; a refused or dropped join ends as DISCONNECTED.
     */
    private void joinRoom() {
        statusView.setText(getString(R.string.call_connecting, roomId));
        // The body is an empty JSON object. The reply comes on an OkHttp background thread, so
        // every UI change below goes through runOnUiThread or finishOnUiThread.
        ApiClient.sendRequest(httpClient, roomUrl + "/join/" + roomId, "{}", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("CallActivity", "Join failed: " + e);
                // This covers network errors and timeouts, and also a join cancelled by
                // leaveRoom's cancelAll, which OkHttp reports here as an IOException.
                finishOnUiThread(CallCenterResult.ResultCode.DISCONNECTED);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body and closes it, so this response needs no
                    // separate close; a read error lands in the IOException branch.
                    String body = response.body().string();
                    // Any non-2xx status ends as DISCONNECTED, the same as a network failure.
                    if (!response.isSuccessful()) {
                        finishOnUiThread(CallCenterResult.ResultCode.DISCONNECTED);
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // A result of any other string ends as DISCONNECTED. A missing result key
                    // makes getString throw, which lands in the JSONException branch as ERROR.
                    if (!"SUCCESS".equals(json.getString("result"))) {
                        Log.d("CallActivity", "Join refused: " + json.getString("result"));
                        finishOnUiThread(CallCenterResult.ResultCode.DISCONNECTED);
                        return;
                    }
                    // Written on the OkHttp thread before the UI update is posted. A missing
                    // params object or client_id throws first, so clientId stays null and the
                    // screen ends as ERROR.
                    clientId = json.getJSONObject("params").getString("client_id");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(getString(R.string.call_connected, roomId));
                            hangupButton.setVisibility(View.VISIBLE);
                            // From now on leaving the screen ends a joined call.
                            setCallResult(CallCenterResult.ResultCode.SUCCESS);
                        }
                    });
                } catch (IOException e) {
                    finishOnUiThread(CallCenterResult.ResultCode.DISCONNECTED);
                } catch (JSONException e) {
                    // The server answered but not in the expected form, such as a body that is not
                    // JSON or lacks a key, so this counts as ERROR rather than DISCONNECTED.
                    finishOnUiThread(CallCenterResult.ResultCode.ERROR);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without a hang-up (recreated on rotation, or finished in a call by
        // its caller) leaves the room too; after a hang-up the leave it sent is left to run.
        if (clientId != null || !isFinishing()) {
            leaveRoom();
        }
        super.onDestroy();
    }

    /**
     * Leaves the room and closes the screen with the result set so far.
     */
    private void hangUp() {
        // leaveRoom runs before finish so the leave request is enqueued while clientId is still
        // known.
        leaveRoom();
        finish();
    }

    /**
     * Drops a join still in flight and leaves the room if it was joined.
     */
    private void leaveRoom() {
        // cancelAll runs before the leave is enqueued. It drops a pending join but not the leave
        // sent just after it.
        httpClient.dispatcher().cancelAll();
        if (clientId != null) {
            ApiClient.sendRequest(httpClient, roomUrl + "/leave/" + roomId + "/" + clientId, "{}", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("CallActivity", "Leave failed: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Only the response is closed; the leave reply is not checked, and closing it
                    // frees the connection.
                    response.close();
                }
            });
            // Cleared at once, so a later leaveRoom, such as from onDestroy, sends no second
            // leave.
            clientId = null;
        }
    }

    private void finishOnUiThread(final CallCenterResult.ResultCode resultCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen already closed keeps the result it closed with.
                if (!isFinishing()) {
                    finishWithResult(resultCode);
                }
            }
        });
    }

    private void finishWithResult(CallCenterResult.ResultCode resultCode) {
        // The result is set first and finish runs second, so the code set here is the one
        // delivered.
        setCallResult(resultCode);
        finish();
    }

    private void setCallResult(CallCenterResult.ResultCode resultCode) {
        // A fresh Intent each time replaces both the previous result data and the result code.
        Intent data = new Intent();
        data.putExtra("call_response_code", new CallCenterResult(resultCode));
        // The code also becomes the activity result code, so a caller can branch on it without
        // unpacking the extra.
        setResult(resultCode.getCode(), data);
    }
}
