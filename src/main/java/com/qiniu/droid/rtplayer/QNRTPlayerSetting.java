/*
 * Holds the two choices a player is set up with: decode mode, defaulting to SOFTWARE, and log
 * level, defaulting to INFO. The setters store whatever they are given, null included, with no
 * checks.
 */
package com.qiniu.droid.rtplayer;

public class QNRTPlayerSetting {

    // 解码方式
    private QNDecodeMode mDecodeMode = QNDecodeMode.SOFTWARE;
    // log 等级，null 时不开启引擎日志
    private QNLogLevel mLogLevel = QNLogLevel.INFO;

    /**
     * Setters return this so calls can be chained.
     */
    public QNRTPlayerSetting setDecodeMode(QNDecodeMode decodeMode) {
        mDecodeMode = decodeMode;
        return this;
    }

    public QNDecodeMode getDecodeMode() {
        return mDecodeMode;
    }

    public QNRTPlayerSetting setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }
}
