// Stand-in for the outside native beauty library's processor (used by the older RTCSurfaceView),
// which is not rebuilt here: it keeps the setting and surface size it is given and returns the
// input texture unprocessed.
package com.qiniu.droid.beauty;

import android.content.Context;

import com.qiniu.droid.rtc.QNBeautySetting;

public class BeautyProcessor {
    private QNBeautySetting beautySetting;
    private int surfaceWidth;
    private int surfaceHeight;

    public BeautyProcessor(Context context, QNBeautySetting beautySetting) {
        this.beautySetting = beautySetting;
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        this.beautySetting = beautySetting;
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public int processTexture(int textureId, int width, int height) {
        return textureId;
    }

    public void release() {
        beautySetting = null;
    }
}
