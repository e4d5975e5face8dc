/*
 * Two static helpers with no shared state: a connectivity check, and a debug log line under the
 * fixed tag CallCenter.
 */
package com.zenvonix.faceoff.callcenter.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Network state and logging helpers for the call center.
 */
public class NetworkUtils {

    /**
     * True when the platform reports an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the next line turns
        // into false. The call needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void logMessage(String message) {
        Log.d("CallCenter", message);
    }
}
