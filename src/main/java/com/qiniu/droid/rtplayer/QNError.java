/*
 * Carries an error as a numeric code and a text description, with the known codes defined as
 * constants from 20001 to 20006. QNErrorCode is a source-retention marker annotation on the
 * constructor's code parameter, so it is discarded after compilation.
 */
package com.qiniu.droid.rtplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QNError {
    public static final int QN_NETWORK_ERROR = 20001;
    public static final int QN_PLAY_AUTH_FAILED = 20002;
    public static final int QN_PLAY_STREAM_NOT_EXIST = 20003;
    public static final int QN_PLAY_REQUEST_FAILED = 20004;
    public static final int QN_DESCRIPTION_ERROR = 20005;
    public static final int QN_CONNECTION_ERROR = 20006;

    @Retention(RetentionPolicy.SOURCE)
    public @interface QNErrorCode {
    }

    /**
     * Error code, one of the QN_* constants
     */
    public int mCode;

    /**
     * Description message
     */
    public String mDescription;

    public QNError(@QNErrorCode int code, String desc) {
        mCode = code;
        mDescription = desc;
    }
}
