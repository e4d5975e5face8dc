// Stand-in for the media engine's GlTextureFrameBuffer (the engine library is not rebuilt here): an
// offscreen texture and frame buffer; with no GL here the ids are numbered by this class when a size is
// first set, and 0 after release.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class GlTextureFrameBuffer {
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private final int pixelFormat;
  private int textureId;
  private int frameBufferId;
  private int width;
  private int height;

  public GlTextureFrameBuffer(int pixelFormat) {
    this.pixelFormat = pixelFormat;
  }

  public void setSize(int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
    }
    if (textureId == 0) {
      textureId = nextId.getAndIncrement();
      frameBufferId = nextId.getAndIncrement();
    }
    this.width = width;
    this.height = height;
  }

  public int getTextureId() {
    return textureId;
  }

  public int getFrameBufferId() {
    return frameBufferId;
  }

  public void release() {
    textureId = 0;
    frameBufferId = 0;
    width = 0;
    height = 0;
  }
}
