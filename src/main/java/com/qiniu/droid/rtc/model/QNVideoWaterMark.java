/*
 * Immutable watermark settings that WaterMarkRenderer reads. x, y, width and height are fractions
 * of the displayed frame measured from its top left. Alpha is clamped to 0 to 1 when the bitmap is
 * uploaded. Drawing is left out while the bitmap is null, and a zero width or height is reported
 * as not ready.
 */
package com.qiniu.droid.rtc.model;

import android.graphics.Bitmap;

/**
 * 本地视频水印：图片、位置、尺寸与透明度。
 */
public class QNVideoWaterMark {
    private final Bitmap mBitmap;
    private final float mX;
    private final float mY;
    private final float mWidth;
    private final float mHeight;
    private final float mAlpha;

    public QNVideoWaterMark(Bitmap bitmap, float x, float y, float width, float height, float alpha) {
        mBitmap = bitmap;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mAlpha = alpha;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
