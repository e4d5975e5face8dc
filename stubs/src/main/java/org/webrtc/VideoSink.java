// Stand-in for the media engine's VideoSink (the engine library is not rebuilt here): receives video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
