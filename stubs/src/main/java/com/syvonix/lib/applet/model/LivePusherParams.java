// Stand-in for the host program's live-pusher params (not rebuilt here): the host fills them from the page's JSON.
package com.syvonix.lib.applet.model;

public class LivePusherParams {
    private String url;
    private Boolean hide;
    private Boolean autopush;
    private Boolean enableMic;
    private Boolean enableCamera;
    private String devicePosition;
    private String mode;

    public String getUrl() {
        return url;
    }

    public Boolean getHide() {
        return hide;
    }

    public Boolean getAutopush() {
        return autopush;
    }

    public Boolean getEnableMic() {
        return enableMic;
    }

    public Boolean getEnableCamera() {
        return enableCamera;
    }

    public String getDevicePosition() {
        return devicePosition;
    }

    public String getMode() {
        return mode;
    }
}
