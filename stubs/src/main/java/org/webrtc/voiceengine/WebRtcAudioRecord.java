// Stand-in for the media engine's older voiceengine WebRtcAudioRecord (the engine library is not rebuilt
// here): only the recorded-audio callback type it declares, which 004's QNAudioSourceCallback extends.
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {
  /** The callbacks come from the engine's native recorder; nothing here declares them. */
  public interface WebRtcAudioSourceCallback {
  }
}
