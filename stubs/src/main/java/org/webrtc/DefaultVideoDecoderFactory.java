// Stand-in for the media engine's DefaultVideoDecoderFactory (the engine library is not rebuilt here):
// keeps the shared EGL context for hardware decoding; decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private final EglBase.Context eglContext;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    this.eglContext = eglContext;
  }
}
