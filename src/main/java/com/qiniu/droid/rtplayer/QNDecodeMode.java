/*
 * The two decoder choices a QNRTPlayerSetting holds; SOFTWARE is its default.
 */
package com.qiniu.droid.rtplayer;

public enum QNDecodeMode {
    HARDWARE,
    SOFTWARE
}
