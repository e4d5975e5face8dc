package com.qiniu.droid.rtc;

/**
 * 数据源类型（QNTrackInfoBuilder）
 */
public enum QNSourceType {
}
