// Stand-in for the media engine's VideoFrameDrawer (the engine library is not rebuilt here): draws frames
// with a GL drawer; there is no GL surface here, so it keeps only the size of the last frame drawn.
package org.webrtc;

public class VideoFrameDrawer {
  private int lastWidth;
  private int lastHeight;

  public VideoFrameDrawer() {
  }

  public void drawFrame(VideoFrame frame, GlRectDrawer drawer) {
    lastWidth = frame.getRotatedWidth();
    lastHeight = frame.getRotatedHeight();
  }

  /**
   * Frees nothing; the library's release frees its YUV uploader's GL textures.
   */
  public void release() {
  }
}
