// Stand-in for the media engine's AudioProcessingFactory (the engine library is not rebuilt here):
// a factory that hands the engine a native audio-processing module.
package org.webrtc;

public interface AudioProcessingFactory {
  long createNative();
}
