/*
 * Immutable holder of the bitmap that pushImage sends in place of camera frames. The bitmap may be
 * null.
 */
package com.qiniu.droid.rtc.model;

import android.graphics.Bitmap;

/**
 * 推送给摄像头轨道、代替摄像头画面的图片。
 */
public class QNImage {
    private final Bitmap mBitmap;

    public QNImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
