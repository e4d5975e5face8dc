/*
 * Wraps a native publishing remote-SDP object behind a long handle that the constructor creates
 * from router RTP capabilities and release frees. Remote transport parameters are set or updated
 * on that handle, and answers come back from native code as SDP text wrapped in an ANSWER
 * SessionDescription. createAnswer reuses the string cached by extractLocalDtlsParameters, so that
 * method must run first.
 */
package com.qiniu.droid.rtn.sdp;

import org.webrtc.SessionDescription;

/**
 * 简单包装Native RemoteSdp
 */
public class PubRemoteSdp extends RemoteSdpBase {
    /**
     * Handle from nativeCreate that every native call takes; it is zero after release.
     */
    private long nativeHandle;
    /**
     * Cached for createAnswer and null until extractLocalDtlsParameters runs.
     */
    private String localDtlsParameters;

    public PubRemoteSdp(String rtpCaps) {
        this(false, rtpCaps);
    }

    PubRemoteSdp(boolean mockForTest, String rtpCaps) {
        // Context comes from the base class; mockForTest is only reachable through this
        // package-private constructor.
        nativeHandle = nativeCreate(getNativeContext(), mockForTest, rtpCaps);
    }

    /**
     * Local DTLS parameters
     *
     * @param localDtlsParameters parameters
     */
    public void extractLocalDtlsParameters(String localDtlsParameters) {
        this.localDtlsParameters = localDtlsParameters;
        nativeExtractLocalDtlsParameters(nativeHandle, localDtlsParameters);
    }

    /**
     * Remote transport parameters
     *
     * @param transportRemoteParameters parameters
     */
    public void setRemoteTransParameters(String transportRemoteParameters) {
        nativeSetRemoteTransParameters(nativeHandle, transportRemoteParameters);
    }

    /**
     * Remote transport parameters
     *
     * @param transportRemoteParameters parameters
     */
    public void updateRemoteTransParameters(String transportRemoteParameters) {
        nativeUpdateRemoteTransParameters(nativeHandle, transportRemoteParameters);
    }

    /**
     * Create answer description.
     *
     * @return description
     */
    public SessionDescription createAnswer() {
        // Passes the cached DTLS string as the local SDP argument of createAnswerSdp.
        return createAnswerSdp(localDtlsParameters);
    }

    /**
     * Create answer description.
     *
     * @param localPubSdp local description
     * @return description
     */
    public SessionDescription createAnswerSdp(String localPubSdp) {
        String answer = nativeCreateAnswerSdp(nativeHandle, localPubSdp);
        // The native result is used as the SDP text as-is.
        return new SessionDescription(SessionDescription.Type.ANSWER, answer);
    }

    public void release() {
        nativeRelease(nativeHandle);
        // Zeroing the handle means any later call passes 0 to native code instead of the freed
        // handle.
        nativeHandle = 0;
    }

    static native long nativeCreate(long context, boolean mockForTest, String routerRtpCapabilities);

    static native void nativeExtractLocalDtlsParameters(long handle, String localDtlsParameters);

    static native void nativeSetRemoteTransParameters(long handle, String transportRemoteParameters);

    static native void nativeUpdateRemoteTransParameters(long handle, String transportRemoteParameters);

    static native String nativeCreateAnswerSdp(long handle, String localPubSdp);

    static native void nativeRelease(long handle);
}
