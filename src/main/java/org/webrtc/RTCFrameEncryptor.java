/*
 * Holds a key and asks native code for a frame encryptor handle built from it.
 */
package org.webrtc;

public final class RTCFrameEncryptor implements FrameEncryptor {

    private final byte[] key;
    private static long nativeFrameEncryptor;

    public RTCFrameEncryptor(byte[] key) {
        this.key = key;
    }

    private static native long nativeFrameEncryptor(byte[] key);

    @Override
    public long getNativeFrameEncryptor() {
         // Native code runs on every call, and the static field, shared by all instances, keeps
         // only the latest handle.
         nativeFrameEncryptor = nativeFrameEncryptor(key);
         return nativeFrameEncryptor;
    }
}
