// Stand-in for the media engine's AudioSink (the engine library is not rebuilt here): receives decoded audio.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioSink {
  void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
      int numberOfFrames);
}
