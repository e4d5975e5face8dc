// Stand-in for the media engine's VideoFrame (the engine library is not rebuilt here): a buffer with its
// rotation and timestamp; the buffer kinds (I420, texture) and reference counting behave for real.
package org.webrtc;

import android.graphics.Matrix;
import java.nio.ByteBuffer;

public class VideoFrame {
  /**
   * The library's Buffer also declares cropAndScale and getBufferType; this stub declares neither.
   */
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** A new I420 buffer holding this buffer's pixels; the caller releases it. */
    I420Buffer toI420();

    void retain();

    void release();
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  public interface TextureBuffer extends Buffer {
    enum Type { OES, RGB }

    Type getType();

    /**
     * setType and setTextureId are not in the library's TextureBuffer, where a buffer's type and
     * id are fixed once it is built.
     */
    void setType(Type type);

    int getTextureId();

    void setTextureId(int textureId);

    Matrix getTransformMatrix();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer not allowed to be null");
    }
    if (rotation % 90 != 0) {
      throw new IllegalArgumentException("rotation must be a multiple of 90");
    }
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
  }

  /**
   * True only for the camera's preview-callback copies, which the engine's camera makes; the stand-in
   * camera delivers no frames, so every frame built here is a normal one.
   */
  public boolean isForCallback() {
    return false;
  }

  public void retain() {
    buffer.retain();
  }

  public void release() {
    buffer.release();
  }
}
