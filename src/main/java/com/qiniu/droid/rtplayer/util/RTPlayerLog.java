package com.qiniu.droid.rtplayer.util;

import org.webrtc.Logging;

/**
 * Forwards messages to WebRTC Logging under the tag "QNRTPlayer", prefixing each one with the file
 * name, method and line taken from the call stack.
 */
public class RTPlayerLog {

    public static void info(String message) {
        Logging.i("QNRTPlayer", callerTag() + " " + message);
    }

    public static void debug(String message) {
        Logging.d("QNRTPlayer", callerTag() + " " + message);
    }

    public static void warn(String message) {
        Logging.w("QNRTPlayer", callerTag() + " " + message);
    }

    public static void error(String message) {
        Logging.e("QNRTPlayer", callerTag() + " " + message);
    }

    private static String callerTag() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        String tag = "PREFIX";
        // Reads the stack frame at index 4, and falls back to the literal "PREFIX" when the stack
        // is too short to have one.
        if (traceElements.length > 4) {
            tag = "[" + traceElements[4].getFileName() + " " + traceElements[4].getMethodName() + ":" + traceElements[4].getLineNumber() + "]";
        }
        return tag;
    }
}
