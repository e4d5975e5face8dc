/*
 * getNativeContext is package-private, so only this package reaches the static native getter
 * behind it.
 */
package com.qiniu.droid.rtn.sdp;

/**
 * Base of PubRemoteSdp and SubRemoteSdp: hands them the native SDP context their native objects
 * are created in.
 */
public class RemoteSdpBase {

    long getNativeContext() {
        return nativeGetContext();
    }

    static native long nativeGetContext();
}
