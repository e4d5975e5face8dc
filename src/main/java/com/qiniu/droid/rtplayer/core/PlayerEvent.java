/*
 * Carries one player notification: an int type from the static codes above plus a generic Payload
 * wrapping whatever that event needs, such as an EGL context, a media track, stats or a true flag.
 */
package com.qiniu.droid.rtplayer.core;

public class PlayerEvent {
    public static int CREATED = 1;
    public static int TRACK_ADDED = 2;
    public static int STARTED = 3;
    public static int STATS = 4;
    public static int STOPPED = 5;

    private int type;
    private Payload<?> payload;

    public static class Payload<T> {
        public T value;

        public Payload(T value) {
            this.value = value;
        }
    }

    public PlayerEvent(int type, Payload<?> payload) {
        this.type = type;
        this.payload = payload;
    }

    public Payload<?> getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }
}
