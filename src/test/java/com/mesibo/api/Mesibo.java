/*
 * initResult is false until a test sets it, since Java defaults a static boolean to false.
 */
package com.mesibo.api;

/**
 * Test double for the messaging SDK that org.webrtc.MesiboInterface looks up by reflection
 * (Class.forName, then the static initWebrtc()): tests choose what the init call returns.
 */
public class Mesibo {
  public static boolean initResult;

  public static boolean initWebrtc() {
    return initResult;
  }
}
