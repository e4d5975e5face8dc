/*
 * Packs four ASCII characters into an int: 'N' lands in bits 0-7 and '1' in bits 24-31.
 */
package com.qiniu.droid.rtc;

/**
 * FourCC 像素格式码，四个字符按小端顺序组成一个 int。
 */
public class QNFourCC {
    public static final int FOURCC_NV21 = 'N' | ('V' << 8) | ('2' << 16) | ('1' << 24);
}
