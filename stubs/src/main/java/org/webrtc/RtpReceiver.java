// Stand-in for the media engine's RtpReceiver (the engine library is not rebuilt here): the receiver of one
// remote track.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  /**
   * Unlike the library's receiver, this one has no id or dispose.
   */
  public MediaStreamTrack track() {
    return track;
  }
}
