// Stand-in for the media engine's CapturerObserver (the engine library is not rebuilt here): what a
// capturer reports (started, stopped, frames).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  /** Called on the capture thread before onCapturerStopped. */
  void onCapturerStoppedInCapturerThread();

  void onFrameCaptured(VideoFrame frame);
}
