// Stand-in for the media engine's TextureBufferImpl (the engine library is not rebuilt here): a GL texture
// frame's size, type, id and transform with a reference count; with no GL here, toI420 gives an I420
// buffer of the texture's size with zero bytes.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * Unlike the library's TextureBufferImpl, this stub has no cropAndScale, so a texture frame is
 * only cropped or scaled after toI420 copies it.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private Type type;
  private int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final RefCounter refCounter;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
      Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.refCounter = new RefCounter(releaseCallback);
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public void setType(Type type) {
    this.type = type;
  }

  @Override
  public int getTextureId() {
    return id;
  }

  @Override
  public void setTextureId(int textureId) {
    this.id = textureId;
  }

  @Override
  public Matrix getTransformMatrix() {
    return transformMatrix;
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
  public VideoFrame.I420Buffer toI420() {
    // The engine reads the texture back through yuvConverter on toI420Handler's GL thread; no GL here.
    return JavaI420Buffer.allocate(width, height);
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
