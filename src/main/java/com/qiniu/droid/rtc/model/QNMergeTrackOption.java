/*
 * Places one track in a merge layout by track id, position, layer and size. toJsonObject writes
 * every field on every call, the id under the lowercase key "trackid". toString gives the same
 * values for logs.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.utils.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 合流配置
 */
public class QNMergeTrackOption {
    private String mTrackId;
    private int mX;
    private int mY;
    private int mZ;
    private int mWidth;
    private int mHeight;

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String trackId) {
        this.mTrackId = trackId;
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

    /**
     * Unlike QNMergeOption, nothing is optional here: the track id and all five numbers are always
     * written.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "trackid", getTrackId());
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "z", getZ());
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        return jsonObject;
    }

    /**
     * Locale.ENGLISH keeps the numbers in ASCII digits on any device locale.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "trackId = %s, x = %d, y = %d, z = %d, w = %d, h = %d",
                getTrackId(),
                getX(),
                getY(),
                getZ(),
                getWidth(),
                getHeight());
    }
}
