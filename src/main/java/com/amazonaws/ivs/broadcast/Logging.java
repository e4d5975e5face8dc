/*
 * A static wrapper over android.util.Log under one tag. Each method compares its own priority with
 * a volatile threshold and drops the message when it is below.
 */
package com.amazonaws.ivs.broadcast;

import android.util.Log;

/**
 * Writes the library's messages to the Android log. Messages below the level last given to
 * {@link #setLogLevel} are dropped.
 */
final class Logging {
    private static final String TAG = "Broadcast";

    /**
     * An android.util.Log priority (DEBUG 3 to ERROR 6, see BroadcastConfiguration.LogLevel). It
     * starts where a default BroadcastConfiguration starts.
     */
    private static volatile int level = isVerbose() ? Log.DEBUG : Log.ERROR;

    private Logging() {}

    /**
     * True when verbose logging is turned on for the library's tag on this device (for example
     * with {@code adb shell setprop log.tag.Broadcast VERBOSE}).
     */
    static boolean isVerbose() {
        // Used to pick the starting level when the class loads. Changing the property later does
        // not move level by itself.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    /**
     * Takes an android.util.Log priority and does not check its range. For example, WARN (5) lets
     * w and e through but drops d and i.
     */
    static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    static void d(String message) {
        // With level ERROR (6) only e writes; with DEBUG (3) every method writes.
        if (level <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    static void i(String message) {
        if (level <= Log.INFO) {
            Log.i(TAG, message);
        }
    }

    static void w(String message) {
        if (level <= Log.WARN) {
            Log.w(TAG, message);
        }
    }

    static void w(String message, Throwable throwable) {
        if (level <= Log.WARN) {
            Log.w(TAG, message, throwable);
        }
    }

    static void e(String message) {
        if (level <= Log.ERROR) {
            Log.e(TAG, message);
        }
    }
}
