/*
 * Asks a call service for a room and then starts a WebRTC call in that room, finishing with a
 * CallCenterResult either way. onCreate builds the preferences and HTTP client and, if the device
 * is online, posts a JSON connect request through ApiClient. responseCallback runs off the UI
 * thread: it reads "url" from the reply, splits it at "/r/" into room URL and room ID, and hops to
 * the UI thread to call connectToRoom. connectToRoom gathers call settings from preferences or
 * intent extras and starts CallActivity with request code 1. Every failure goes through
 * showResultOnUiThread, and onActivityResult passes the call's result back to the caller.
 */
package com.zenvonix.faceoff.callcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.zenvonix.faceoff.callcenter.network.ApiClient;
import com.zenvonix.faceoff.callcenter.network.NetworkUtils;
import com.zenvonix.faceoff.callcenter.apprtc.CallActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a call center room from the server and starts the call in it.
 */
public class CallCenterActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances of this activity; connectToRoom sets it from
     * commandLineRun and onActivityResult clears it when the call returns.
     */
    private static boolean cmdLineRequested = false;

    private SharedPreferences preferences;
    /**
     * These key strings are resolved once in onCreate so connectToRoom can read resolution, fps
     * and bitrate preferences without looking them up again.
     */
    private String resolutionKey;
    private String fpsKey;
    private String maxVideoBitrateKey;
    private String maxVideoBitrateValueKey;
    private String startAudioBitrateKey;
    private String startAudioBitrateValueKey;
    /**
     * Built in onCreate with 30-second connect and read timeouts; onStop cancels its queued and
     * running calls.
     */
    private OkHttpClient httpClient;
    private TextView statusView;

    /**
     * OkHttp invokes these methods on a background thread, so each branch reaches views and
     * dialogs only through runOnUiThread or showResultOnUiThread.
     */
    private Callback responseCallback = new Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            // Covers network errors and timeouts, and also calls cancelled in onStop, since OkHttp
            // reports a cancelled call here; each ends the activity with REQUEST_CREATION_FAILED.
            showResultOnUiThread(CallCenterResult.ResultCode.REQUEST_CREATION_FAILED);
        }

        @Override
        public void onResponse(Call call, final Response response) {
            try {
                // isSuccessful is true only for HTTP 2xx codes; any other status is closed and
                // reported as CONNECTION_REQUEST_FAILED.
                if (response.isSuccessful()) {
                    final ResponseBody responseBody = response.body();
                    if (responseBody != null) {

                        // get URL from server response
                        JSONObject json = new JSONObject(responseBody.string());
                        // json.get throws JSONException if "url" is absent, and the cast throws
                        // ClassCastException if it is not a string; the catch below turns both
                        // into CONNECTION_REQUEST_FAILED.
                        String url = (String) json.get("url");
                        Log.d("CallCenter", "onResponse: " + url);

                        // get room URL and room ID from response URL
                        String roomUrl = getRoomUrl(url);
                        String roomId = getRoomId(url);

                        // connect to call center (on the UI thread: it may show the invalid URL dialog)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Normal server-driven start: no command-line run, no loopback,
                                // settings come from preferences rather than intent extras, and
                                // the run time is 0.
                                connectToRoom(roomUrl, roomId, false, false, false, 0);
                            }
                        });
                    } else {
                        showResultOnUiThread(CallCenterResult.ResultCode.EMPTY_SERVER_RESPONSE);
                    }
                } else {
                    // Closing the unsuccessful response frees its connection; on the success path
                    // responseBody.string() reads the body and closes it.
                    response.close();
                    showResultOnUiThread(CallCenterResult.ResultCode.CONNECTION_REQUEST_FAILED);
                }
            } catch (Exception e) {
                // Catches every exception from parsing and splitting, so a malformed reply still
                // finishes the activity with a result and does not crash the callback thread.
                showResultOnUiThread(CallCenterResult.ResultCode.CONNECTION_REQUEST_FAILED);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set default preference values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // setDefaultValues with readAgain false writes the XML defaults only the first time, so
        // stored user choices are kept and later lookups find a value.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        resolutionKey = getString(R.string.pref_resolution_key);
        fpsKey = getString(R.string.pref_fps_key);
        maxVideoBitrateKey = getString(R.string.pref_maxvideobitrate_key);
        maxVideoBitrateValueKey = getString(R.string.pref_maxvideobitratevalue_key);
        startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
        startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);

        // set layout and get views
        setContentView(R.layout.activity_call_center);
        // statusView must be set before any result is shown, because showResultOnUiThread writes
        // each message into it.
        statusView = findViewById(R.id.statusTV);

        // get an instance of okHttp client
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // check internet connectivity and connect to server
        connectIfOnline();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one connectToRoom passes to startActivityForResult.
        if (requestCode == 1) {

            // get return code and final call center result from call activity
            Log.d("CallCenter", "Return: " + resultCode);
            // finishWithResult below calls setResult again with the code from the returned
            // CallCenterResult, and that later call determines the final result.
            setResult(resultCode);
            cmdLineRequested = false;
            // Expects CallActivity to return an intent carrying a CallCenterResult under this key,
            // because finishWithResult reads its code directly.
            CallCenterResult result = data.getParcelableExtra("call_response_code");

            // finish call center with call result
            finishWithResult(result);
        }
    }

    /**
     * Get a value from the shared preference or from the intent, if it does not
     * exist the default is used.
     */
    private String getStringSetting(int preferenceKeyId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultValue = getString(defaultId);
        // The source is chosen by the flag alone: with useFromIntent the preference is never read,
        // and a missing extra falls back to the resource default rather than the stored
        // preference.
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            } else {
                return defaultValue;
            }
        } else {
            String key = getString(preferenceKeyId);
            return preferences.getString(key, defaultValue);
        }
    }

    private boolean getBooleanSetting(int preferenceKeyId, String intentName, int defaultId, boolean useFromIntent) {
        // Boolean.valueOf yields true only for "true" in any case; every other default string
        // becomes false.
        boolean defaultValue = Boolean.valueOf(getString(defaultId));
        if (useFromIntent) {
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String key = getString(preferenceKeyId);
            return preferences.getBoolean(key, defaultValue);
        }
    }

    private int getIntSetting(int preferenceKeyId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        // The default resource string is parsed before either source is read, so it must be a
        // valid integer.
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String key = getString(preferenceKeyId);
            // Integer settings are stored as strings, so they are parsed here; a stored value such
            // as "abc" is logged and replaced by the resource default.
            String value = preferences.getString(key, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e("CallCenter", "Wrong setting for: " + key + ":" + value);
                return defaultValue;
            }
        }
    }

    /**
     * Reads the call settings and starts the call activity for the given room.
     */
    private void connectToRoom(String roomUrl,
                               String roomName,
                               boolean commandLineRun,
                               boolean loopback,
                               boolean useValuesFromIntent,
                               int runTimeMs
    ) {
        // Set before the call starts, so the flag describes the call currently running.
        cmdLineRequested = commandLineRun;

        // Get settings.
        boolean videoCallEnabled = getBooleanSetting(
                R.string.pref_videocall_key, "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);
        boolean useScreencapture = getBooleanSetting(
                R.string.pref_screencapture_key, "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);
        boolean useCamera2 = getBooleanSetting(
                R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2", R.string.pref_camera2_default, useValuesFromIntent);
        String videoCodec = getStringSetting(
                R.string.pref_videocodec_key, "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);
        String audioCodec = getStringSetting(
                R.string.pref_audiocodec_key, "org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default, useValuesFromIntent);
        boolean hwCodecEnabled = getBooleanSetting(
                R.string.pref_hwcodec_key, "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);
        boolean captureToTexture = getBooleanSetting(
                R.string.pref_capturetotexture_key, "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);
        boolean flexfecEnabled = getBooleanSetting(
                R.string.pref_flexfec_key, "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);
        boolean noAudioProcessing = getBooleanSetting(
                R.string.pref_noaudioprocessing_key, "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);
        boolean aecDump = getBooleanSetting(
                R.string.pref_aecdump_key, "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);
        boolean useOpenSLES = getBooleanSetting(
                R.string.pref_opensles_key, "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);
        boolean disableBuiltInAEC = getBooleanSetting(
                R.string.pref_disable_built_in_aec_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AEC", R.string.pref_disable_built_in_aec_default, useValuesFromIntent);
        boolean disableBuiltInAGC = getBooleanSetting(
                R.string.pref_disable_built_in_agc_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AGC", R.string.pref_disable_built_in_agc_default, useValuesFromIntent);
        boolean disableBuiltInNS = getBooleanSetting(
                R.string.pref_disable_built_in_ns_key, "org.appspot.apprtc.DISABLE_BUILT_IN_NS", R.string.pref_disable_built_in_ns_default, useValuesFromIntent);
        boolean enableLevelControl = getBooleanSetting(
                R.string.pref_enable_level_control_key, "org.appspot.apprtc.ENABLE_LEVEL_CONTROL",
                R.string.pref_enable_level_control_key, useValuesFromIntent);
        boolean disableWebRtcAGCAndHPF = getBooleanSetting(
                R.string.pref_disable_webrtc_agc_and_hpf_key, "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL",
                R.string.pref_disable_webrtc_agc_and_hpf_key, useValuesFromIntent);

        // A value of 0 for both means no size was given: intent extras are checked first, then the
        // resolution preference.
        int videoWidth = 0;
        int videoHeight = 0;
        if (useValuesFromIntent) {
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }

        if (videoWidth == 0 && videoHeight == 0) {
            String resolution = preferences.getString(resolutionKey, getString(R.string.pref_resolution_default));
            // Splits on runs of spaces and 'x', so "1280 x 720" gives ["1280", "720"], which sets
            // width 1280 and height 720; a value without exactly two parts leaves both at 0.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    // Both dimensions are reset together, so a width that parsed cannot be paired
                    // with a height that did not.
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e("CallCenter", "Wrong video resolution setting: " + resolution);
                }
            }
        }

        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        if (cameraFps == 0) {
            String fps = preferences.getString(fpsKey, getString(R.string.pref_fps_default));
            // Uses the same split as the resolution, but only the first part is parsed: "30 fps"
            // gives ["30", "fps"], so cameraFps is 30; one part alone leaves it at 0.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    Log.e("CallCenter", "Wrong camera fps setting: " + fps);
                }
            }
        }

        boolean captureQualitySlider = getBooleanSetting(
                R.string.pref_capturequalityslider_key, "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                R.string.pref_capturequalityslider_default, useValuesFromIntent);

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        // A start bitrate is sent only when the bitrate-type preference differs from its default;
        // otherwise the 0 stays. The value preference must then hold an integer string, because
        // this parse has no catch.
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = preferences.getString(maxVideoBitrateKey, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = preferences.getString(maxVideoBitrateValueKey,
                        getString(R.string.pref_maxvideobitratevalue_default));
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }
        }
        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = preferences.getString(startAudioBitrateKey, bitrateTypeDefault);
            // Follows the same rule as the video bitrate: the numeric value preference is used
            // only when the type preference is not its default.
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = preferences.getString(startAudioBitrateValueKey,
                        getString(R.string.pref_startaudiobitratevalue_default));
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        // Check statistics display option.
        boolean displayHud = getBooleanSetting(
                R.string.pref_displayhud_key, "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);

        boolean tracing = getBooleanSetting(
                R.string.pref_tracing_key, "org.appspot.apprtc.TRACING", R.string.pref_tracing_default, useValuesFromIntent);

        // Check Enable Data Channel flag.
        boolean dataChannelEnabled = getBooleanSetting(
                R.string.pref_enable_datachannel_key, "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);
        // The data channel values are read even when the channel is disabled; they are attached to
        // the call intent only when it is enabled.
        boolean ordered = getBooleanSetting(
                R.string.pref_ordered_key, "org.appspot.apprtc.ORDERED", R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = getBooleanSetting(
                R.string.pref_negotiated_key, "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);

        int maxRetrMs = getIntSetting(
                R.string.pref_max_retransmit_time_ms_key, "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default, useValuesFromIntent);
        int maxRetr = getIntSetting(
                R.string.pref_max_retransmits_key, "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = getIntSetting(
                R.string.pref_data_id_key, "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);

        String protocol = getStringSetting(
                R.string.pref_data_protocol_key, "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start call activity.
        Log.d("CallCenter", "Connecting to room " + roomName + " at URL " + roomUrl);
        // On an invalid URL validateUrl shows a dialog and nothing is started, so the activity
        // stays open behind the dialog.
        if (validateUrl(roomUrl)) {
            Uri uri = Uri.parse(roomUrl);
            // The extra names match those read from the incoming intent, so with
            // useValuesFromIntent a caller's values pass straight through to CallActivity.
            Intent intent = new Intent(this, CallActivity.class);
            intent.setData(uri);
            intent.putExtra("org.appspot.apprtc.ROOMID", roomName);
            intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
            intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
            intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", useScreencapture);
            intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);
            intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
            intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
            intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
            intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
            intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
            intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
            intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodecEnabled);
            intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
            intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
            intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
            intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
            intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
            intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
            intent.putExtra("org.appspot.apprtc.ENABLE_LEVEL_CONTROL", enableLevelControl);
            intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
            intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
            intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
            intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
            intent.putExtra("org.appspot.apprtc.TRACING", tracing);
            intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
            // From the response callback these two are always false and 0.
            intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);

            intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);
            if (dataChannelEnabled) {
                intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
                intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
                intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetr);
                intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
                intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
                intent.putExtra("org.appspot.apprtc.ID", id);
            }

            if (useValuesFromIntent) {
                // These file options have no preference equivalents; they are copied only when
                // reading from the intent and only if the caller set them.
                if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                    String videoFileAsCamera = getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                    intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                    String saveRemoteVideoToFile = getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                    int videoOutWidth = getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
                }

                if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                    int videoOutHeight = getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                    intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
                }

            }
            // onActivityResult handles the result of this request under code 1.
            startActivityForResult(intent, 1);
        }
    }

    private boolean validateUrl(String url) {
        if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.invalid_url_title)).setMessage(getString(R.string.invalid_url_text, url)).setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog; the activity is not finished, so no result is
                        // set on this path.
                        dialog.cancel();
                    }
                }).create().show();
        return false;
    }

    private void connectIfOnline() {
        // With the fixed name here the emptiness check passes; an empty name would skip the
        // request without finishing the activity.
        if (NetworkUtils.isConnected(this)) {
            String userName = "username";
            if (isNotEmpty(userName)) {
                sendConnectRequest(userName);
            }
        } else {
            // Called from onCreate on the UI thread, where runOnUiThread runs the action
            // immediately.
            showResultOnUiThread(CallCenterResult.ResultCode.NO_INTERNET_CONNECTIVITY);
        }
    }

    private void sendConnectRequest(String userName) {
        try {
            JSONObject json = new JSONObject();
            json.put("userName", userName);
            // The request body is {"userName": name}, and responseCallback receives the reply.
            ApiClient.sendRequest(httpClient, "https://service.example/api/v1.0/Call/Connect", json.toString(), responseCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showResultOnUiThread(final CallCenterResult.ResultCode resultCode) {
        // Any thread can call this: the work is posted to the UI thread, which shows and logs the
        // message and then finishes with a CallCenterResult that wraps the code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(resultCode.getMessage());
                NetworkUtils.logMessage(resultCode.getMessage());
                CallCenterResult result = new CallCenterResult(resultCode);
                finishWithResult(result);
            }
        });
    }

    public void finishWithResult(CallCenterResult result) {
        // Reuses the launching intent as the result data, so the caller gets back its own extras
        // plus "call_response_code"; the result code is the enum's number, for example
        // NO_INTERNET_CONNECTIVITY gives 131.
        Intent intent = getIntent();
        intent.putExtra("call_response_code", result);
        setResult(result.getResultCode().getCode(), intent);
        finish();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // cancel any enqueued calls
        List<Call> queuedCalls = httpClient.dispatcher().queuedCalls();
        // Both lists are snapshots taken from the client's dispatcher; cancelling a call makes
        // OkHttp call responseCallback.onFailure, which finishes with REQUEST_CREATION_FAILED.
        for (Call call : queuedCalls) {
            call.cancel();
        }

        // cancel any running calls
        List<Call> runningCalls = httpClient.dispatcher().runningCalls();
        for (Call call : runningCalls) {
            call.cancel();
        }
    }

    private String getRoomUrl(String shareUrl) {
        return shareUrl.substring(0, shareUrl.indexOf("/r/"));
    }

    private String getRoomId(String shareUrl) {
        return shareUrl.substring(shareUrl.indexOf("/r/") + "/r/".length());
    }

    private boolean isNotEmpty(String data) {
        // A null argument throws NullPointerException, not false.
        return !data.isEmpty();
    }
}
