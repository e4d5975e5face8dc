// Stand-in for the media engine's older VideoRenderer API (the engine library is not rebuilt here): holds
// I420Frame, a YUV or texture frame as public fields (planes, strides, size) read by VideoFrameCapturer.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
  public static class I420Frame {
    public final int width;
    public final int height;
    public final int[] yuvStrides;
    public ByteBuffer[] yuvPlanes;
    public final boolean yuvFrame;
    public final int textureId;

    /** A YUV frame with the given size, strides and planes. */
    public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
      this.width = width;
      this.height = height;
      this.yuvStrides = yuvStrides;
      this.yuvPlanes = yuvPlanes;
      this.yuvFrame = true;
      this.textureId = 0;
    }

    /** A texture frame with the given size: it has no planes. */
    public I420Frame(int width, int height, int textureId) {
      this.width = width;
      this.height = height;
      this.yuvStrides = null;
      this.yuvFrame = false;
      this.textureId = textureId;
    }
  }
}
