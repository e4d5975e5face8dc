/*
 * Stretch modes for a merge job, each holding the string QNMergeJob writes as "stretchMode".
 */
package com.qiniu.droid.rtc.model;

public enum QNStretchMode {
    ASPECT_FILL("aspectFill"),
    ASPECT_FIT("aspectFit"),
    SCALE_TO_FIT("scaleToFit");

    private final String mode;

    QNStretchMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
