/*
 * Turns pairs of WebRTC stats reports into per-second rates by comparing cumulative counters with
 * the previous report for the same stream. collect finds a TrackState by the source report's ssrc,
 * computeStats derives bitrate from bytesReceived and frame rate from framesReceived, and collect
 * copies only the fields that match the consumer report's kind. The first report with received
 * bytes for an ssrc only sets a baseline and returns null. The member getters read typed values
 * from stats maps and return 0 or null for missing or mistyped keys.
 */
package com.qiniu.droid.rtplayer.core;

import android.support.annotation.Nullable;

import com.qiniu.droid.rtplayer.QNRTPlayerStats;
import com.qiniu.droid.rtplayer.util.RTPlayerLog;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;

public class StatsCollector {

    /**
     * Keyed by ssrc; a report without an ssrc reads as 0 and shares the entry for key 0. Entries
     * are only added.
     */
    private Map<Long, TrackState> trackStates = new HashMap<>();

    StatsCollector() {
    }

    public QNRTPlayerStats collect(RTCStats consumerStats, RTCStats sourceStats) {
        Map<String, Object> members = consumerStats.getMembers();
        Map<String, Object> sourceMembers = sourceStats.getMembers();
        Long ssrc = getLongMember(sourceMembers, "ssrc");
        TrackState trackState;
        if (trackStates.containsKey(ssrc)) {
            trackState = trackStates.get(ssrc);
        } else {
            trackState = new TrackState();
            trackStates.put(ssrc, trackState);
        }

        QNRTPlayerStats stats = null;
        // Null here means no bytes have been received yet; lastUpdateTime is left alone, so the
        // next rate covers the whole gap.
        if (((stats = computeStats(consumerStats, sourceStats, trackState)) == null)) {
            return null;
        }

        QNRTPlayerStats ret = new QNRTPlayerStats();
        String kind;
        // The consumer report's kind decides which computed fields are copied: frame rate and
        // video bitrate for video, audio bitrate for audio.
        if ("video".equals((kind = StatsCollector.getStringMember(members, "kind")))) {
            ret.frameRate = stats.frameRate;
            ret.videoBitrate = stats.videoBitrate;
        } else if ("audio".equals(kind)) {
            ret.audioBitrate = stats.audioBitrate;
        }
        long lastStatsTime = trackState.lastUpdateTime;
        trackState.lastUpdateTime = System.currentTimeMillis();

        // lastStatsTime is 0 on the first report, when timeDelta ran from epoch 0 (for example
        // about 1.7e12 ms) and every rate came out near zero, so that result is discarded.
        return lastStatsTime <= 0 ? null : ret;
    }

    private QNRTPlayerStats computeStats(RTCStats consumerStats, RTCStats sourceStats, TrackState trackState) {
        if (consumerStats == null || sourceStats == null) {
            return null;
        }

        QNRTPlayerStats result = new QNRTPlayerStats();
        Map<String, Object> members = sourceStats.getMembers();
        BigInteger bytesReceivedBig = getBigIntegerMember(members, "bytesReceived");
        long bytesReceived = bytesReceivedBig == null ? 0 : bytesReceivedBig.longValue();
        // The floor of 1 ms prevents division by zero for two reports in the same millisecond, and
        // it also means the negative-delta branches in the calc methods are never taken from here.
        long timeDelta = Math.max(1, System.currentTimeMillis() - trackState.lastUpdateTime);

        if (bytesReceived == 0) {
            return null;
        }

        String mediaType;
        // The source report's mediaType picks which byte counter is compared.
        if ("video".equals((mediaType = StatsCollector.getStringMember(members, "mediaType")))) {
            result.videoBitrate = calcBitrate(bytesReceived, trackState.lastVideoBytes, timeDelta);
            trackState.lastVideoBytes = bytesReceived;
        } else if ("audio".equals(mediaType)) {
            result.audioBitrate = calcBitrate(bytesReceived, trackState.lastAudioBytes, timeDelta);
            trackState.lastAudioBytes = bytesReceived;
        }

        Map<String, Object> consumerMembers = consumerStats.getMembers();
        if ("video".equals(StatsCollector.getStringMember(consumerMembers, "kind"))) {
            long framesReceived = StatsCollector.getLongMember(consumerMembers, "framesReceived");
            result.frameRate = calcFrameRate(framesReceived, trackState.lastFrames, timeDelta);
            trackState.lastFrames = framesReceived;
        }

        return result;
    }

    /**
     * Frames per second from a cumulative counter: 300 then 330 after 1000 ms gives 30. If the
     * counter went down, the current value is used as the change.
     */
    private static int calcFrameRate(long curValue, long lastValue, long timeDelta) {
        if (timeDelta < 0) {
            return (int) curValue;
        }
        long deltaValue = curValue - lastValue;
        if (deltaValue < 0) {
            deltaValue = curValue;
        }
        return (int) ((deltaValue * 1000) / timeDelta);
    }

    /**
     * Bits per second from cumulative bytes: 125000 more bytes over 1000 ms gives 125000 * 8 *
     * 1000 / 1000 = 1000000.
     */
    private static int calcBitrate(long curValue, long lastValue, long timeDelta) {
        if (timeDelta < 0) {
            return (int) (curValue * 8000);
        }
        long deltaValue = curValue - lastValue;
        if (deltaValue < 0) {
            deltaValue = curValue;
        }
        return (int) ((deltaValue * 8 * 1000) / timeDelta);
    }

    /**
     * Returns 0 for a null map, a missing key, or a value that is not a Long, logging a warning in
     * the last case.
     */
    public static long getLongMember(Map<String, Object> members, String name) {
        long result = 0;
        if (members != null && members.containsKey(name)) {
            Object memberValue = members.get(name);
            if (memberValue instanceof Long) {
                result = (long) memberValue;
            } else {
                RTPlayerLog.warn("type error for key " + name);
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns null for a null map, a missing key, or a value that is not a String.
     */
    @Nullable
    public static String getStringMember(Map<String, Object> members, String name) {
        String result = null;
        if (members != null && members.containsKey(name)) {
            Object memberValue = members.get(name);
            if (memberValue instanceof String) {
                result = (String) memberValue;
            } else {
                RTPlayerLog.warn("type error for key " + name);
            }
        }
        return result;
    }

    /**
     * bytesReceived is read through this getter, so the counter must arrive as a BigInteger or it
     * counts as missing.
     */
    public static BigInteger getBigIntegerMember(Map<String, Object> members, String name) {
        BigInteger result = null;
        if (members != null && members.containsKey(name)) {
            Object memberValue = members.get(name);
            if (memberValue instanceof BigInteger) {
                result = (BigInteger) memberValue;
            } else {
                RTPlayerLog.warn("type error for key " + name);
            }
        }

        return result;
    }

    /**
     * Counters and time from the previous report for one ssrc; all start at 0, which collect
     * treats as having no baseline.
     */
    private class TrackState {
        long lastUpdateTime;

        long lastVideoBytes;

        long lastAudioBytes;

        long lastFrames;
    }
}
