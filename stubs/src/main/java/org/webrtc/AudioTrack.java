// Stand-in for the media engine's AudioTrack (the engine library is not rebuilt here): keeps its volume
// and sinks; audio the receiving side delivers reaches every sink while the track is enabled, and is
// counted for the peer connection's stats.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
  private final List<AudioSink> sinks = new CopyOnWriteArrayList<>();
  private volatile double volume = 1.0;
  private long bytesReceived;

  /**
   * Built from a track id in this stub, unlike WebRTC, whose AudioTrack wraps a native track
   * handle and gets its id and kind from native code.
   */
  public AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }

  /** Playout gain, 0 to 10. */
  public void setVolume(double volume) {
    if (volume < 0 || volume > 10) {
      throw new IllegalArgumentException("volume must be in [0, 10]: " + volume);
    }
    this.volume = volume;
  }

  public double getVolume() {
    return volume;
  }

  public void addSink(AudioSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The AudioSink is not allowed to be null");
    }
    if (!sinks.contains(sink)) {
      sinks.add(sink);
    }
  }

  /**
   * Delivers received audio, as the engine's decoder does: counted, then handed to every sink while the
   * track is enabled.
   */
  public void deliverData(ByteBuffer audioData, int bitsPerSample, int sampleRate,
      int numberOfChannels, int numberOfFrames) {
    synchronized (this) {
      bytesReceived += audioData.remaining();
    }
    if (enabled()) {
      for (AudioSink sink : sinks) {
        sink.onData(audioData.duplicate(), bitsPerSample, sampleRate, numberOfChannels,
            numberOfFrames);
      }
    }
  }

  synchronized long bytesReceived() {
    return bytesReceived;
  }
}
