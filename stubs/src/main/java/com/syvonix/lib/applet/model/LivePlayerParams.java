// Stand-in for the host program's live-player params (not rebuilt here): the host fills them from the page's JSON.
package com.syvonix.lib.applet.model;

public class LivePlayerParams {
    private String src;
    private Boolean hide;
    private Boolean autoplay;
    private String soundMode;
    private Double minCache;
    private Double maxCache;
    private Boolean muted;
    private String oem;
    private String objectFit;
    private String orientation;
    private Integer rotate;

    public String getSrc() {
        return src;
    }

    public Boolean getHide() {
        return hide;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public String getSoundMode() {
        return soundMode;
    }

    public Double getMinCache() {
        return minCache;
    }

    public Double getMaxCache() {
        return maxCache;
    }

    public Boolean getMuted() {
        return muted;
    }

    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    public String getOem() {
        return oem;
    }

    public String getObjectFit() {
        return objectFit;
    }

    public String getOrientation() {
        return orientation;
    }

    public Integer getRotate() {
        return rotate;
    }
}
