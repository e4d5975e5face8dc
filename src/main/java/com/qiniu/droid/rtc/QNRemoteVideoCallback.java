package com.qiniu.droid.rtc;

/**
 * 远端音视频 Callback
 */
@Deprecated
public interface QNRemoteVideoCallback extends QNRenderVideoCallback, QNSurfaceTextureCallback {
}
