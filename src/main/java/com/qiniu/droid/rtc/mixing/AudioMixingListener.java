/*
 * Callbacks for one mixing run: preparing, playback progress, completion, stop, pause, resume, and
 * a failure code.
 */
package com.qiniu.droid.rtc.mixing;

/**
 * State of a file mixing run. Times are in microseconds; error codes are the 2200x mixing codes.
 */
public interface AudioMixingListener {
    void onPreparing();

    void onPlaying(long currentUs, long durationUs);

    void onCompleted();

    void onStopped();

    void onPaused();

    void onResumed();

    void onError(int errorCode);
}
