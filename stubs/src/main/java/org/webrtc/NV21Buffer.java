// Stand-in for the media engine's NV21Buffer (the engine library is not rebuilt here): NV21 bytes (Y plane,
// then interleaved V/U) with a reference count; toI420 converts for real.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final RefCounter refCounter;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.refCounter = new RefCounter(releaseCallback);
  }

  public byte[] getData() {
    return data;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  /**
   * Converts in a Java loop, reading V/U pairs after the Y plane at a row stride of twice the
   * chroma width; the engine converts natively.
   */
  @Override
  public VideoFrame.I420Buffer toI420() {
    JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    y.put(data, 0, width * height);
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    for (int row = 0; row < chromaHeight; row++) {
      int offset = width * height + row * chromaWidth * 2;
      for (int col = 0; col < chromaWidth; col++) {
        v.put(data[offset + col * 2]);
        u.put(data[offset + col * 2 + 1]);
      }
    }
    return i420;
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
