/*
 * Base track that wraps a native track handle and exposes its ID, user, tag, kind and mute state.
 * The values are read from native code at construction and read again on each getter call while
 * the handle is non-zero. Once destroy zeroes the handle, the getters return the last cached
 * values instead. All accessors synchronize on the track, so they do not race with destroy.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.CalledByNative;

public class TrackImpl implements QNTrack {
    /**
     * Zero means the track has been destroyed. Every accessor checks for zero before calling
     * native code with this handle.
     */
    private volatile long nativeTrack;
    private String trackId;
    private String userId;
    private String tag;
    private boolean video;
    private boolean muted;

    public TrackImpl(long nativeTrack) {
        this.nativeTrack = nativeTrack;
        this.trackId = nativeGetTrackID(this.nativeTrack);
        this.userId = nativeGetUserID(this.nativeTrack);
        this.tag = nativeGetTag(this.nativeTrack);
        this.video = nativeIsVideo(nativeTrack);
        this.muted = nativeIsMuted(nativeTrack);
    }

    public synchronized boolean hasNativeTrack() {
        return nativeTrack != 0;
    }

    public void logNoNativeTrack() {
        Logger.warning("QRTCDroid", "No native track for " + this + " !");
    }

    @CalledByNative
    public synchronized long getNativeTrack() {
        return nativeTrack;
    }

    public synchronized String getLocalId() {
        // Unlike the other getters, the local ID is not cached, so an empty string is returned
        // once the handle is zero.
        if (nativeTrack != 0) {
            return nativeGetLocalID(nativeTrack);
        }
        return "";
    }

    /**
     * 获取轨道的唯一标识
     *
     * @return trackID
     */
    @Override
    public synchronized String getTrackID() {
        if (nativeTrack != 0) {
            trackId = nativeGetTrackID(nativeTrack);
        }
        return trackId;
    }

    /**
     * 获取轨道所属用户 ID
     *
     * @return userID
     */
    @Override
    public synchronized String getUserID() {
        if (nativeTrack != 0) {
            userId = nativeGetUserID(nativeTrack);
        }
        return userId;
    }

    /**
     * 获取轨道所绑定的标签
     *
     * @return 标签
     */
    @Override
    public synchronized String getTag() {
        if (nativeTrack != 0) {
            tag = nativeGetTag(nativeTrack);
        }
        return tag;
    }

    /**
     * 是否是音频轨道
     *
     * @return true 音频轨道，false 非音频轨道
     */
    @Override
    public synchronized boolean isAudio() {
        if (nativeTrack != 0) {
            video = nativeIsVideo(nativeTrack);
        }
        // Audio is taken as the opposite of the video flag, so any track that is not video counts
        // as audio.
        return !video;
    }

    /**
     * 是否是视频轨道
     *
     * @return true 视频轨道，false 非视频轨道
     */
    @Override
    public synchronized boolean isVideo() {
        if (nativeTrack != 0) {
            video = nativeIsVideo(nativeTrack);
        }
        return video;
    }

    /**
     * 轨道是否静音。
     *
     * @return true 静音，false 未静音
     */
    @Override
    public synchronized boolean isMuted() {
        if (nativeTrack != 0) {
            muted = nativeIsMuted(nativeTrack);
        }
        return muted;
    }

    public synchronized void destroy() {
        // This only clears the handle; no native resource is freed in this method.
        nativeTrack = 0;
    }

    private static native String nativeGetLocalID(long track);

    private static native String nativeGetTrackID(long track);

    private static native String nativeGetUserID(long track);

    private static native String nativeGetTag(long track);

    private static native boolean nativeIsVideo(long track);

    private static native boolean nativeIsMuted(long track);
}
