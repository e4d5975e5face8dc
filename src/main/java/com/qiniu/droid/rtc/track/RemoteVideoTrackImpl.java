/*
 * Remote video track that receives frames from native code and forwards them through a
 * ProxyVideoSink to the current render view and any frame listener. The constructor registers the
 * track with native code as its play target, which is what causes native code to call onFrame.
 * play, onFrame, setVideoFrameListener and destroy share the object lock, so frames never reach
 * the sink while it is being retargeted or reset. After destroy the sink is null, and frame
 * delivery and listener changes do nothing.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.renderer.video.ProxyVideoSink;

import org.webrtc.CalledByNative;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {
    private ProxyVideoSink renderer = new ProxyVideoSink();

    @CalledByNative
    public RemoteVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        // Registers this object with the native track so that native code delivers frames to
        // onFrame.
        nativeAddPlayTarget(getNativeTrack(), this);
    }

    @Override
    public synchronized void play(QNRenderView renderView) {
        // A null view detaches the current target, and this works even when the native track is
        // already gone.
        if (renderView == null && renderer != null) {
            renderer.setTarget(null);
            return;
        }
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }
        VideoSink videoSink = null;
        // Surface and texture views are initialised with the shared EGL context and used as the
        // sink. Any other view type leaves videoSink null, so the target is cleared even though
        // the view is still registered with QNRTCCore.
        if (renderView instanceof QNSurfaceView) {
            QNSurfaceView surfaceView = (QNSurfaceView) renderView;
            surfaceView.init(QNRTCCore.getEglContext(), null);
            videoSink = surfaceView;
        } else if (renderView instanceof QNTextureView) {
            QNTextureView textureView = (QNTextureView) renderView;
            textureView.init(QNRTCCore.getEglContext(), null);
            videoSink = textureView;
        }
        QNRTCCore.addRenderView(renderView);

        if (renderer != null) {
            renderer.setTarget(videoSink);
        }
    }

    /**
     * <p>设置资源的布局及码率。</p>
     *
     * @param profile {@link QNTrackProfile}
     */
    @Override
    public synchronized void setProfile(QNTrackProfile profile) {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return;
        }

        nativeSetProfile(getNativeTrack(), profile);
    }

    /**
     * <p>是否启用了资源多路功能。</p>
     *
     * @return true 代表开启多路，false 代表关闭多路
     */
    @Override
    public synchronized boolean isMultiProfileEnabled() {
        if (!hasNativeTrack()) {
            logNoNativeTrack();
            return false;
        }
        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    /**
     * <p>设置视频帧监听器{@link QNVideoFrameListener}。</p>
     */
    @Override
    public synchronized void setVideoFrameListener(QNVideoFrameListener listener) {
        if (renderer != null) {
            renderer.setFrameListener(listener);
        }
    }

    @CalledByNative
    synchronized void onFrame(VideoFrame videoFrame) {
        if (renderer != null) {
            renderer.onFrame(videoFrame);
        }
    }

    @Override
    @CalledByNative
    public synchronized void destroy() {
        super.destroy();
        // The sink is reset and dropped after super.destroy(). Later calls that guard on renderer
        // != null then do nothing.
        renderer.reset();
        renderer = null;
    }

    private static native boolean nativeIsMultiProfileEnabled(long track);

    private static native void nativeSetProfile(long track, QNTrackProfile profile);

    private static native void nativeAddPlayTarget(long nativeTrack, QNRemoteVideoTrack videoTrack);
}
