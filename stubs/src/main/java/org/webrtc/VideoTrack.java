// Stand-in for the media engine's VideoTrack (the engine library is not rebuilt here): keeps its sinks;
// frames the receiving side delivers reach every sink while the track is enabled, and are counted for
// the peer connection's stats.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private long framesReceived;
  private long bytesReceived;

  public VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    }
    if (!sinks.contains(sink)) {
      sinks.add(sink);
    }
  }

  /**
   * Delivers a received frame, as the engine's decoder does: counted, then handed to every sink while
   * the track is enabled.
   */
  public void deliverFrame(VideoFrame frame) {
    synchronized (this) {
      framesReceived++;
      bytesReceived += (long) frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2;
    }
    if (enabled()) {
      for (VideoSink sink : sinks) {
        sink.onFrame(frame);
      }
    }
  }

  synchronized long framesReceived() {
    return framesReceived;
  }

  synchronized long bytesReceived() {
    return bytesReceived;
  }
}
