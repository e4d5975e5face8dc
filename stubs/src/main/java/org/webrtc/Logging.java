// Stand-in for the media engine's Logging (the engine library is not rebuilt here): writes to android.util.Log,
// dropping messages below the severity chosen with enableLogToDebugOutput (LS_NONE drops all).
package org.webrtc;

import android.util.Log;

public class Logging {
  // Same order as the log-level enums of 004 and 005, which are mapped onto this one by ordinal.
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Severity minSeverity = Severity.LS_VERBOSE;

  public static void enableLogToDebugOutput(Severity severity) {
    minSeverity = severity;
  }

  private static void log(Severity severity, int priority, String tag, String message) {
    if (minSeverity != Severity.LS_NONE && severity.ordinal() >= minSeverity.ordinal()) {
      Log.println(priority, tag, message);
    }
  }

  public static void d(String tag, String message) {
    log(Severity.LS_VERBOSE, Log.DEBUG, tag, message);
  }

  public static void i(String tag, String message) {
    log(Severity.LS_INFO, Log.INFO, tag, message);
  }

  public static void w(String tag, String message) {
    log(Severity.LS_WARNING, Log.WARN, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, Log.ERROR, tag, message);
  }
}
