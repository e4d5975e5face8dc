// Stand-in for the media engine's YuvConverter (the engine library is not rebuilt here): the GL
// texture-to-YUV converter; it holds no GL resources here.
package org.webrtc;

/**
 * Has no convert method, unlike the library's YuvConverter.
 */
public class YuvConverter {
  private boolean released;

  public YuvConverter() {
  }

  public void release() {
    released = true;
  }
}
