// Stand-in for the media engine's JavaI420Buffer (the engine library is not rebuilt here): an I420 buffer
// in Java memory with its planes and strides; used by the other buffers' toI420.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final RefCounter refCounter;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refCounter = new RefCounter(releaseCallback);
  }

  /** A tightly packed buffer of the given size, all bytes zero. */
  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    // Each plane gets its own direct buffer and no release callback here; WebRTC's allocate takes
    // one native buffer for all three planes and frees it on the last release.
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
        ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth, null);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override
  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override
  public int getStrideY() {
    return strideY;
  }

  @Override
  public int getStrideU() {
    return strideU;
  }

  @Override
  public int getStrideV() {
    return strideV;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    refCounter.retain();
  }

  @Override
  public void release() {
    refCounter.release();
  }
}
