// Stand-in for the host program's native-view placement params (not rebuilt here): view id and render mode.
package com.syvonix.lib.applet.model;

public class ShowNativeViewParams {
    private final String nativeViewId;
    private final boolean isSameLayer;
    private final boolean isPipMode;

    public ShowNativeViewParams(String nativeViewId, boolean isSameLayer, boolean isPipMode) {
        this.nativeViewId = nativeViewId;
        this.isSameLayer = isSameLayer;
        this.isPipMode = isPipMode;
    }

    public String getNativeViewId() {
        return nativeViewId;
    }

    public boolean isSameLayer() {
        return isSameLayer;
    }

    public boolean isPipMode() {
        return isPipMode;
    }
}
