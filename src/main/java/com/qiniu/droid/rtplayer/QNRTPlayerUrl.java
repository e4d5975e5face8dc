/*
 * Describes a stream URL to play along with two flags; every setter returns this so calls can be
 * chained, and HTTP POST defaults to true while force reset defaults to false.
 */
package com.qiniu.droid.rtplayer;

public class QNRTPlayerUrl {

    private String mURL;

    private boolean mForceReset;

    private boolean mHttpPost = true;

    public String getURL() {
        return mURL;
    }

    public QNRTPlayerUrl setURL(String url) {
        mURL = url;
        return this;
    }

    public boolean isForceReset() {
        return mForceReset;
    }

    public QNRTPlayerUrl setForceReset(boolean forceReset) {
        mForceReset = forceReset;
        return this;
    }

    public boolean isHttpPost() {
        return mHttpPost;
    }

    public QNRTPlayerUrl setHttpPost(boolean httpPost) {
        mHttpPost = httpPost;
        return this;
    }
}
