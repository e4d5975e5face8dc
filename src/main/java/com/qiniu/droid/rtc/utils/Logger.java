/*
 * Every level method writes to logcat first, then passes its one-letter level, tag and message to
 * toFile. The long-named methods only forward to the one-letter ones, so both families reach the
 * same two sinks. fileLog is volatile, so a startFileLog call on one thread is seen by loggers on
 * other threads; nothing shown ever turns it back off.
 */
package com.qiniu.droid.rtc.utils;

import android.os.Process;
import android.util.Log;

import com.qiniu.droid.rtc.QNFileLogHelper;

/**
 * Static loggers of the SDK, written to android.util.Log. Both naming families
 * (i/d/w/e and info/debug/warn/warning/error) are in use. Once QNRTC's init has initialised
 * QNFileLogHelper, each message also goes to the file log.
 */
public class Logger {

    private static volatile boolean fileLog;

    /** QNFileLogHelper has its context: from here on messages also go to it. */
    public static void startFileLog() {
        fileLog = true;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void warning(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    private static void toFile(String level, String tag, String msg) {
        // Process.myTid is read here, on the logging thread, so the file log records the thread
        // that issued the message.
        if (fileLog) QNFileLogHelper.getInstance().onLogMessage(level, tag, msg, Process.myTid());
    }
}
