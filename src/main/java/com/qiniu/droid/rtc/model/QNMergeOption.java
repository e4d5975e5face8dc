/*
 * Describes where one user's stream sits in a merge layout: position, layer, size and whether it
 * is hidden or muted. toJsonObject writes these under short keys and adds the job id only when it
 * is non-empty. The user id is not part of the JSON; only toString prints it.
 */
package com.qiniu.droid.rtc.model;

import android.text.TextUtils;

import com.qiniu.droid.rtc.utils.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 合流配置
 */
public class QNMergeOption {
    /**
     * Sent as "id" only when non-null and non-empty, checked with TextUtils.isEmpty.
     */
    private String mMergeJobId;
    /**
     * Not written by toJsonObject; it appears only in toString.
     */
    private String mUserId;
    private int mX;
    private int mY;
    /**
     * Written as "z", the layer value beside the x and y position.
     */
    private int mZ;
    private int mWidth;
    private int mHeight;
    private boolean mIsHidden;
    private boolean mIsMuted;

    public String getMergeJobId() {
        return mMergeJobId;
    }

    public void setMergeJobId(String mergeJobId) {
        this.mMergeJobId = mergeJobId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
    }

    public int getZ() {
        return mZ;
    }

    public void setZ(int z) {
        this.mZ = z;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setHidden(boolean hidden) {
        this.mIsHidden = hidden;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setMuted(boolean muted) {
        this.mIsMuted = muted;
    }

    /**
     * Writes the layout under the short keys x, y, z, w and h plus hidden and muted flags.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(getMergeJobId())) {
            JsonUtils.put(jsonObject, "id", getMergeJobId());
        }
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "z", getZ());
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        JsonUtils.put(jsonObject, "hidden", isHidden());
        JsonUtils.put(jsonObject, "muted", isMuted());
        return jsonObject;
    }

    /**
     * Locale.ENGLISH keeps the %d fields in ASCII digits whatever the device locale is.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "userId = %s, x = %d, y = %d, z = %d, w = %d, h = %d, hidden = %s, muted = %s",
                getUserId(),
                getX(),
                getY(),
                getZ(),
                getWidth(),
                getHeight(),
                isHidden(),
                isMuted());
    }
}
