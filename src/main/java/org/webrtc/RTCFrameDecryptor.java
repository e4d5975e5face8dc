/*
 * Holds a key and asks native code for a frame decryptor handle built from it.
 */
package org.webrtc;

public final class RTCFrameDecryptor implements FrameDecryptor {

    private final byte[] key;
    private static long nativeFrameDecryptor;

    public RTCFrameDecryptor(byte[] key) {
        this.key = key;
    }

    private static native long nativeFrameDecryptor(byte[] key);

    @Override
    public long getNativeFrameDecryptor() {
        // Native code runs on every call, and the static field, shared by all instances, keeps
        // only the latest handle.
        nativeFrameDecryptor = nativeFrameDecryptor(key);
        return nativeFrameDecryptor;
    }
}
