package org.webrtc;

import java.util.List;

/** Interface for fetching device names and camera-related information for opening the right camera. */
public interface CameraEnumerator {
  String[] getDeviceNames();
  boolean isFrontFacing(String deviceName);
  boolean isBackFacing(String deviceName);

  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  /**
   * deviceName should be one of the strings returned by getDeviceNames, as in the other per-device
   * queries.
   */
  CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler,
      CameraVideoCapturer.CameraSessionCallback sessionCallback);
}
