/*
 * One static helper. Every request carries the same JSON media type constant, so bodies are sent
 * as application/json in UTF-8.
 */
package com.zenvonix.faceoff.callcenter.network;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends JSON requests to the call center server.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * POSTs the JSON body to the URL. The call is enqueued on the given client, so the client can
     * cancel it; the reply arrives only through the callback, on a background thread.
     */
    public static void sendRequest(OkHttpClient client, String url, String jsonBody, Callback callback) {
        // Request.Builder.url throws IllegalArgumentException for a URL OkHttp cannot parse.
        // RequestBody.create encodes the string with the charset named in the media type, here
        // UTF-8.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonBody, JSON))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
