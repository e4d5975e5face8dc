/*
 * Sync holds no state of its own. Result is a single public field with no methods or locking.
 */
package com.qiniu.droid.rtplayer.util;

public class Sync {

    /**
     * Holds a value set by a callback for the thread that waits on it; stays null when the
     * callback reports a failure.
     */
    public static class Result<T> {
        public T value;
    }
}
