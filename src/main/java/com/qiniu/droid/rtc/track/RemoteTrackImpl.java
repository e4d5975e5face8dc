/*
 * Adds no state or behaviour; it passes the native track handle to TrackImpl and marks the track
 * as a QNRemoteTrack.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteTrack;

/**
 * Base of the remote tracks, which native code creates for subscribed tracks.
 */
public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {

    public RemoteTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }
}
