/*
 * Merge-job watermark holding an image URL and an integer position and size. toJsonObject writes a
 * new JSON object with the keys url, x, y, w and h through JsonUtils.put.
 */
package com.qiniu.droid.rtc.model;

import android.text.TextUtils;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 合流水印：图片地址与位置、尺寸。
 */
public class QNWatermark {
    private String mUrl;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    public QNWatermark(String url, int x, int y, int width, int height) {
        mUrl = url;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * A watermark without an image URL is not sent with the merge job.
     */
    public boolean isValidate() {
        // Both null and the empty string count as having no URL.
        return !TextUtils.isEmpty(mUrl);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "url", mUrl);
        JsonUtils.put(jsonObject, "x", mX);
        JsonUtils.put(jsonObject, "y", mY);
        JsonUtils.put(jsonObject, "w", mWidth);
        JsonUtils.put(jsonObject, "h", mHeight);
        return jsonObject;
    }
}
