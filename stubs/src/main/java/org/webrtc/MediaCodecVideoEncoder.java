// Stand-in for the media engine's MediaCodecVideoEncoder (the engine library is not rebuilt here): only its
// process-wide quality-mode switch, which it keeps.
package org.webrtc;

public class MediaCodecVideoEncoder {
  private static volatile boolean encodeQualityMode;

  public static void setEncodeQualityMode() {
    encodeQualityMode = true;
  }
}
