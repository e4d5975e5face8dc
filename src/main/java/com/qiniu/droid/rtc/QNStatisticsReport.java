/*
 * Holds per-track call statistics as plain public fields.
 */
package com.qiniu.droid.rtc;

public class QNStatisticsReport {

    public String userId;

    public QNTrackKind trackKind;

    public String trackId;

    public int videoBitrate;

    public int videoPacketLostRate;

    public int frameRate;

    public int width;

    public int height;

    public int audioBitrate;

    public int audioPacketLostRate;


    @Override
    public String toString() {
        // Prints only userId and the numeric fields, for example "u1: [500,2,30,640,480], [64,0]".
        // trackKind and trackId are left out.
        return userId + ": [" + videoBitrate + "," + videoPacketLostRate + "," + frameRate + "," + width + "," + height+"]"
                +", ["+ audioBitrate + "," + audioPacketLostRate+"]";
    }
}
