/*
 * The levels run from most to least verbose, VERBOSE first.
 */
package com.qiniu.droid.rtplayer;

/**
 * Mapped onto org.webrtc.Logging.Severity by ordinal, so the order must stay the same.
 */
public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR
}
