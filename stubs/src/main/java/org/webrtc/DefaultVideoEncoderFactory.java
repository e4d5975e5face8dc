// Stand-in for the media engine's DefaultVideoEncoderFactory (the engine library is not rebuilt here):
// keeps its settings (shared EGL context, VP8/H264 high-profile flags, software fallback); encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final EglBase.Context eglContext;
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;
  private final boolean softwareFallback;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile, boolean softwareFallback) {
    this.eglContext = eglContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
    this.softwareFallback = softwareFallback;
  }
}
