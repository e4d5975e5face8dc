/*
 * Holds at most one listener and passes each native result to it on the main thread.
 */
package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

/**
 * A running test of the connection to an ingest, started by
 * {@link BroadcastSession#recommendedVideoSettings}. Results arrive on the main thread through the
 * attached listener as the native side produces them.
 */
@SuppressWarnings("unused") /* accessed from native side */
public class BroadcastSessionTest {
    /**
     * A partial or final result of the test. Instances come from the native side.
     */
    public static class Result {
        /** @hide */
        Result() {
        }
    }

    /**
     * Volatile because attachListener writes it on the caller's thread and the main thread reads
     * it. While it is null, results are dropped.
     */
    private volatile TypedLambda<Result> listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** @hide */
    BroadcastSessionTest() {
    }

    void attachListener(TypedLambda<Result> listener) {
        this.listener = listener;
    }

    private void onResult(Result result) {
        // The listener is read when the posted task runs, not when the result arrives, so a
        // listener attached or replaced in between still gets the result.
        mainHandler.post(() -> {
            TypedLambda<Result> current = listener;
            if (current != null) {
                current.op(result);
            }
        });
    }
}
