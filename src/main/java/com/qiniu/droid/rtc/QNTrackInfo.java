package com.qiniu.droid.rtc;

import android.text.TextUtils;

/**
 * Describes one track. The id, user and kind are protected with no setters here; only master,
 * muted and tag can be set through this class.
 */
public class QNTrackInfo {

    // Track ID
    protected String mTrackId;

    // 用户 ID
    protected String mUserId;

    // 视频、音频
    protected QNTrackKind mTrackKind;

    // 是否为主流
    private boolean mIsMaster;

    // 是否静音
    private boolean mMuted;

    // 本地定义的标记
    private String mTag;


    /**
     * 获取 Track ID
     *
     * @return Track ID
     */
    public String getTrackId() {
        return mTrackId;
    }

    /**
     * 获取用户 ID
     *
     * @return 用户 ID
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 获取 Track Kind，可区分音视频流
     *
     * @return Track Kind
     */
    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    /**
     * 获取是否为主流
     *
     * @return true 表示是，false 表示否
     */
    public boolean isMaster() {
        return mIsMaster;
    }

    /**
     * 设置该流是否为主流
     *
     * @param master 是否为主流
     */
    public void setMaster(boolean master) {
        this.mIsMaster = master;
    }

    /**
     * 是否静音
     *
     * @return true 表示是，false 表示否
     */
    public boolean isMuted() {
        return mMuted;
    }

    /**
     * 设置该音视频流静音状态
     *
     * @param muted    静音状态
     */
    public void setMuted(boolean muted) {
        this.mMuted = muted;
    }

    /**
     * 获取 Tag
     *
     * @return 标记
     */
    public String getTag() {
        return mTag;
    }

    /**
     * 设置 Tag
     *
     * @param tag 标记
     */
    public void setTag(String tag) {
        this.mTag = tag;
    }

    /**
     * 是否是音频流
     * @return boolean
     */
    public boolean isAudio() {
        // Comparing from the constant side returns false for a null kind instead of throwing.
        return QNTrackKind.AUDIO.equals(getTrackKind());
    }

    /**
     * 是否是视频流
     * @return boolean
     */
    public boolean isVideo() {
        return QNTrackKind.VIDEO.equals(getTrackKind());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("trackId: ");
        builder.append(getTrackId());
        builder.append(", master: ");
        builder.append(isMaster());
        // A null kind is skipped, because name() on it would throw.
        if (getTrackKind() != null) {
            builder.append(", kind: ");
            builder.append(getTrackKind().name());
        }
        // A null or empty tag is omitted. A null trackId still prints as "null".
        if (!TextUtils.isEmpty(getTag())) {
            builder.append(", tag: ");
            builder.append(getTag());
        }
        builder.append(", muted: ");
        builder.append(isMuted());
        builder.append("}");
        return builder.toString();
    }
}
