/*
 * Loads the native library named "broadcast" at most once per process, under the class lock.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Loads the native broadcast core for the classes whose work it does.
 */
final class Platform {
    private static boolean loaded = false;

    private Platform() {}

    /**
     * Loads the library on the first call only. A failure is thrown to the static initialiser that
     * called it, and a later call tries again.
     */
    static synchronized void loadBroadcastLibrary() {
        if (loaded) {
            return;
        }
        System.loadLibrary("broadcast");
        // Set only after loadLibrary returns, so an error thrown by the load leaves it false.
        loaded = true;
    }
}
