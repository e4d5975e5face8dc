// Stand-in for the media engine's CameraEnumerationAndroid (the engine library is not rebuilt here):
// holds CaptureFormat, the type of a camera's capture size and frame-rate range.
package org.webrtc;

public class CameraEnumerationAndroid {
  /** The stand-in camera reads no formats, so none is ever made. */
  public static class CaptureFormat {
  }
}
