/*
 * A mutable width and height pair; the constructor stores both without checks.
 */
package com.qiniu.droid.rtplayer;

public class QNSize {
    public int width;
    public int height;

    public QNSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
