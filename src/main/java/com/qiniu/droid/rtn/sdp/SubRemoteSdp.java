/*
 * Wraps a native subscribing remote-SDP object behind a long handle, created from router RTP
 * capabilities and the remote peer's stream id. Transport parameters are set or updated on that
 * handle, and createOfferSdp turns the local subscribing SDP into native offer text wrapped as an
 * OFFER description. release frees the native object and zeroes the handle.
 */
package com.qiniu.droid.rtn.sdp;

import org.webrtc.SessionDescription;

/**
 * 简单包装Native RemoteSdp
 */
public class SubRemoteSdp extends RemoteSdpBase {
    /**
     * Handle from nativeCreate passed to every native call; it is zero after release.
     */
    private long nativeHandle;

    public SubRemoteSdp(String rtpCaps,
                        String streamId) {
        this(false, rtpCaps, streamId);
    }

    SubRemoteSdp(boolean mockForTest, String rtpCaps, String streamId) {
        // Unlike the publishing side, creation also binds the native object to one remote stream
        // id.
        nativeHandle = nativeCreate(getNativeContext(), mockForTest, rtpCaps, streamId);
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
     * Create offer description.
     *
     * @param localSubSdp local subscribing sdp message
     * @return description
     */
    public SessionDescription createOfferSdp(String localSubSdp) {
        String offer = nativeCreateOfferSdp(nativeHandle, localSubSdp);
        // The remote side produces the offer here, so the native text is typed OFFER.
        return new SessionDescription(SessionDescription.Type.OFFER, offer);
    }

    public void release() {
        nativeRelease(nativeHandle);
        // Later calls pass 0 to native code rather than the freed handle.
        nativeHandle = 0;
    }

    static native long nativeCreate(long context, boolean mockForTest, String routerRtpCapabilities, String remotePeerStreamId);

    static native void nativeSetRemoteTransParameters(long handle, String transportRemoteParameters);

    static native void nativeUpdateRemoteTransParameters(long handle, String transportRemoteParameters);

    static native String nativeCreateOfferSdp(long handle, String localSubSdp);

    static native void nativeRelease(long handle);
}
