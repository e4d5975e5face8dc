/*
 * Adds no state or behaviour; it passes the native track handle to TrackImpl and marks the track
 * as a QNLocalTrack.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalTrack;

/**
 * Base of the local audio and video tracks. The native checks come from TrackImpl.
 */
public class LocalTrackImpl extends TrackImpl implements QNLocalTrack {

    public LocalTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }
}
