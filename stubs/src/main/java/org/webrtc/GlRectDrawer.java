// Stand-in for the media engine's GlRectDrawer (the engine library is not rebuilt here): the GL drawer of
// a frame rectangle; it holds no GL program here, so drawing reaches no surface.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {
  }

  public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
  }

  @Override
  public void release() {
  }
}
