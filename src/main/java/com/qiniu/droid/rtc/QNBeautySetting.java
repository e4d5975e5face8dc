/*
 * Beauty filter parameters. The three levels are fixed at construction and unchecked. The enabled
 * flag starts true and is the one mutable field, so it can be toggled after the object has been
 * handed to a track.
 */
package com.qiniu.droid.rtc;

/**
 * 美颜参数：磨皮、美白、红润，取值 0.0 ~ 1.0。
 */
public class QNBeautySetting {
    private boolean mEnabled = true;
    private final float mSmoothLevel;
    private final float mWhiten;
    private final float mRedden;

    public QNBeautySetting(float smoothLevel, float whiten, float redden) {
        mSmoothLevel = smoothLevel;
        mWhiten = whiten;
        mRedden = redden;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public float getSmoothLevel() {
        return mSmoothLevel;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
