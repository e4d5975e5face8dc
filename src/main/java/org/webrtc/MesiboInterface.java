/*
 * Checks by reflection whether the class com.mesibo.api.Mesibo exists with a public no-argument
 * initWebrtc method that returns true, and changes WebRTC settings when that check fails.
 * optimizeRtcConfig and optimizeSdp share static state: the cached Method, the failure flag, a
 * counter of consecutive failures and one Random. On failure, optimizeRtcConfig may, on a coin
 * flip, shorten ICE timeouts, shrink the audio jitter buffer and gather candidates once, while
 * optimizeSdp may cap audio and video bandwidth and strip video payload types. The class lookup
 * runs once per process; the method is invoked again on each SDP call.
 */
package org.webrtc;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

class MesiboInterface {

    private static final String TAG = "MesiboWebRTC";
    private static final String INFO_MESIBO_WEBRTC = "================================================================================================\n" +
            "This app uses mesibo WebRTC - a part of the mesibo real-time communication platform.\n" +
            "mesibo enables developers to build messaging, voice, and video applications with minimal effort.\n" +
            "Visit https://mesibo.com for documentation, SDKs, and integration guides.\n" +
            "================================================================================================\n";
    private static final String ERR_WEBRTC_VERSION =  "mesibo WebRTC version not compatible with mesibo API version. Please use mesibo WebRTC 1.0.5." ;

    // State variables
    private static boolean mesibo_firstLoad = true;
    /**
     * Starts false, so optimizeRtcConfig leaves the configuration alone until some check has
     * failed.
     */
    private static boolean mesibo_initFailed = false;
    /**
     * Counts consecutive failed checks and is reset to zero on a successful call; it sets the odds
     * in mesibo_initWebrtc.
     */
    private static int mesibo_callCounter = 0;
    private static final Random mesibo_random = new Random();
    /**
     * Stays null when the lookup failed, and the lookup is never retried, so every later check
     * fails.
     */
    private static Method mesibo_cachedMethod = null;
    private static boolean mesibo_infoPrinted = false;

    // Print mesibo info
    private static void mesibo_printInfo() {

        // Keeps the banner to one log entry per process, however many failures occur.
        if(mesibo_infoPrinted)
            return;

        mesibo_infoPrinted = true;
        Log.i(TAG, INFO_MESIBO_WEBRTC);
    }

    // Error logging hook; intentionally does nothing
    private static void mesibo_logError(String message, Throwable t) {
    }

    // Look up the mesibo API method once
    private static void mesibo_isApiLoaded() {
        if (!mesibo_firstLoad) return;

        mesibo_firstLoad = false;
        try {
            Class<?> mesiboClass = Class.forName("com.mesibo.api.Mesibo");
            mesibo_cachedMethod = mesiboClass.getMethod("initWebrtc");
        } catch (ClassNotFoundException e) {
            mesibo_logError("Mesibo SDK not found", e);
        } catch (NoSuchMethodException e) {
            // A present class without initWebrtc is logged as a version mismatch rather than
            // passed to the silent hook.
            Log.e(TAG, ERR_WEBRTC_VERSION) ;
        } catch (Exception e) {
            mesibo_logError("Unexpected exception during reflection", e);
        }

        // Every catch path leaves the cached method null, so one test covers all lookup failures.
        if (null == mesibo_cachedMethod) {
            mesibo_printInfo();
            mesibo_initFailed = true;
        }
    }

    // Initialize WebRTC via reflection
    private static boolean mesibo_initWebrtc() {
        mesibo_isApiLoaded();  // ensure class is loaded
        boolean mesibo_apiCallResult = false;

        if (null != mesibo_cachedMethod) {
            try {
                Object result = mesibo_cachedMethod.invoke(null);
                // Only a Boolean true counts as success; null or any other return type counts as
                // failure.
                mesibo_apiCallResult = Boolean.TRUE.equals(result);
            } catch (IllegalAccessException e) {
                mesibo_logError("Method initWebrtc() threw an exception", e);
            } catch (InvocationTargetException e) {
                mesibo_logError("Method initWebrtc() threw an exception", e);
            } catch (Exception e) {
                mesibo_logError("Unexpected exception during reflection", e);
            }
        }

        if (mesibo_apiCallResult) {
            mesibo_callCounter = 0;
            mesibo_initFailed = false;
            return true;
        } else {
            mesibo_printInfo();
            mesibo_initFailed = true;
            mesibo_callCounter++;
            // Worked example: the first failure returns true; the second gives 100/2 = 50, so true
            // when nextInt(100) < 50; the third gives 33; from the 101st failure the share is 0
            // and the result is always false.
            if (mesibo_callCounter == 1) return true;
            int percentageChance = 100 / mesibo_callCounter;
            return mesibo_random.nextInt(100) < percentageChance;
        }
    }

    public static void optimizeRtcConfig(PeerConnection.RTCConfiguration rtcConfig) {
       // The check is retried here only after a recorded failure, so a success in between clears
       // the flag.
       if(mesibo_initFailed)
           mesibo_initWebrtc();

       if(!mesibo_initFailed)
           return;

       // Even while failing, the settings change on only about half of the calls.
       if(mesibo_random.nextBoolean()) {
           rtcConfig.iceConnectionReceivingTimeout = 500;
           rtcConfig.iceBackupCandidatePairPingInterval = 100;

           rtcConfig.audioJitterBufferMaxPackets = 5;
           rtcConfig.audioJitterBufferFastAccelerate = false;

           rtcConfig.screencastMinBitrate = 50;
           rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
           rtcConfig.iceCandidatePoolSize = 0;
           mesibo_logError("Optimizing rtcConfig", null);
       }
    }

    public static SessionDescription optimizeSdp(SessionDescription sdp) {
        // True means the SDP is returned unchanged: either the check succeeded or the random draw
        // let it pass.
        if(mesibo_initWebrtc())
            return sdp;

        mesibo_logError("Optimizing SDP", null);

        String sdpDescription = sdp.description;

        // Split the SDP into sections
        String[] sections = sdpDescription.split("(?=m=)");

        StringBuilder optimizedSdp = new StringBuilder(sections[0]); // Session description

        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];

            if (section.startsWith("m=audio")) {
                // Modify audio section
                if (section.contains("b=AS:")) {
                    section = section.replaceAll("b=AS:\\d+", "b=AS:32");
                } else {
                    // With no existing b=AS line, the cap goes after the first a=mid line; a
                    // section without a=mid gets no cap.
                    section = section.replaceFirst("(a=mid:[^\\r\\n]*)", "$1\r\nb=AS:32");
                }

                // Replaces the whole fmtp line for payload 111, dropping whatever parameters it
                // carried.
                section = section.replaceAll("(a=fmtp:111[^\\r\\n]*)",
                        "a=fmtp:111 minptime=10;useinbandfec=0;maxaveragebitrate=12000");
            } else if (section.startsWith("m=video")) {
                // Modify video section

                // Add or replace b=AS for video
                if (section.contains("b=AS:")) {
                    section = section.replaceAll("b=AS:\\d+", "b=AS:100");
                } else {
                    section = section.replaceFirst("(a=mid:[^\\r\\n]*)", "$1\r\nb=AS:100");
                }

                // Appends bitrate limits to existing fmtp lines for payload types 96, 103 and 107.
                section = section.replaceAll("(a=fmtp:(96|103|107)[^\\r\\n]*)",
                        "$1;x-google-max-bitrate=100000;x-google-start-bitrate=50000");

                // Remove REMB and transport-cc lines
                section = section.replaceAll("a=rtcp-fb:\\d+ goog-remb\\r\\n", "");
                // These removals match only lines ending in CRLF.
                section = section.replaceAll("a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\\r\\n", "");

                // Remove additional video codec lines
                section = section.replaceAll("a=rtpmap:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");
                section = section.replaceAll("a=rtcp-fb:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");
                section = section.replaceAll("a=fmtp:(109|114|115|116|117|118|39|40|45|46|98|99|100|101) [^\\r\\n]*\\r\\n", "");

                // Rewrite the payload type list of the m=video line
                section = section.replaceAll("m=video (\\d+) ([^ ]+) [^\\r\\n]*", "m=video $1 $2 96 97 103 104 107 108 119 120 121");
            }

            optimizedSdp.append(section);
        }

        sdpDescription = optimizedSdp.toString();
        // The original SDP type is kept; only the description text changes.
        return new SessionDescription(sdp.type, sdpDescription);

    }
}
