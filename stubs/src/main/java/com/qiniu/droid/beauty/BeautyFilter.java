// Stand-in for the outside native beauty library's texture filter, which is not rebuilt here: it
// keeps the state it is given and draws nothing (BeautyLibrary.available is false, so the SDK does
// not create it).
package com.qiniu.droid.beauty;

import android.content.Context;

public class BeautyFilter {
    private boolean initialized;
    private boolean needFlip;
    private int width;
    private int height;
    private float whiten;
    private float redden;
    private float smoothLevel;

    public void init(Context context, String dataDir, int mode) {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setNeedFlip(boolean needFlip) {
        this.needFlip = needFlip;
    }

    public void updateSize(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void processTexture(int inputTexture, int width, int height, int outputTexture) {
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    public void setRedden(float redden) {
        this.redden = redden;
    }

    public void setSmoothLevel(float smoothLevel) {
        this.smoothLevel = smoothLevel;
    }
}
