/*
 * Holds the settings of a merge job as a mutable bean and turns them into the JSON object sent for
 * it. Bitrates are stored in units that toJsonObject divides by 1000 for the kbps-style keys.
 * Optional values (min and max bitrate, stretch mode, watermarks) are left out of the JSON when
 * unset, and the audio-only flag is never written.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合流任务
 */
public class QNMergeJob {
    private String mMergeJobId;
    private String mPublishUrl;
    @Deprecated
    private boolean mAudioOnly;
    private int mWidth;
    private int mHeight;
    private int mFps;
    /**
     * Divided by 1000 with integer division for "kbps", e.g. 1500500 becomes 1500; anything below
     * 1000 becomes 0.
     */
    private int mBitrate;
    /**
     * Zero or negative means unset; toJsonObject then writes no "minRate".
     */
    private int mMinBitrate;
    /**
     * Zero or negative means unset; toJsonObject then writes no "maxRate".
     */
    private int mMaxBitrate;
    private QNStretchMode mStretchMode;
    /**
     * Only entries whose isValidate() returns true reach the JSON.
     */
    private List<QNWatermark> mWatermarks;

    public String getMergeJobId() {
        return mMergeJobId;
    }

    public void setMergeJobId(String mergeJobId) {
        this.mMergeJobId = mergeJobId;
    }

    public String getPublishUrl() {
        return mPublishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        this.mPublishUrl = publishUrl;
    }

    @Deprecated
    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    @Deprecated
    public void setAudioOnly(boolean audioOnly) {
        this.mAudioOnly = audioOnly;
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

    public int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        this.mFps = fps;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public void setMinBitrate(int minBitrate) {
        this.mMinBitrate = minBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.mMaxBitrate = maxBitrate;
    }

    public QNStretchMode getStretchMode() {
        return mStretchMode;
    }

    public void setStretchMode(QNStretchMode stretchMode) {
        this.mStretchMode = stretchMode;
    }

    public List<QNWatermark> getWatermarks() {
        return mWatermarks;
    }

    public void setWatermarks(List<QNWatermark> watermarks) {
        this.mWatermarks = watermarks;
    }

    /**
     * Always writes id, publishUrl, width, height, fps and kbps; the other keys depend on the
     * checks below.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getMergeJobId());
        JsonUtils.put(jsonObject, "publishUrl", getPublishUrl());
        JsonUtils.put(jsonObject, "width", getWidth());
        JsonUtils.put(jsonObject, "height", getHeight());
        JsonUtils.put(jsonObject, "fps", getFps());
        JsonUtils.put(jsonObject, "kbps", getBitrate() / 1000);
        if (getMinBitrate() > 0) {
            JsonUtils.put(jsonObject, "minRate", getMinBitrate() / 1000);
        }
        if (getMaxBitrate() > 0) {
            JsonUtils.put(jsonObject, "maxRate", getMaxBitrate() / 1000);
        }
        // A null stretch mode writes no key, and a set one writes its string from
        // QNStretchMode.getMode.
        if (getStretchMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getStretchMode().getMode());
        }
        // A null or empty list, or one where no watermark is valid, writes no "watermarks" key, so
        // an empty array is never sent.
        if (mWatermarks != null && !mWatermarks.isEmpty()) {
            JSONArray watermarks = new JSONArray();
            for (QNWatermark watermark : mWatermarks) {
                if (watermark.isValidate()) {
                    watermarks.put(watermark.toJsonObject());
                }
            }
            if (watermarks.length() > 0) {
                JsonUtils.put(jsonObject, "watermarks", watermarks);
            }
        }
        return jsonObject;
    }
}
