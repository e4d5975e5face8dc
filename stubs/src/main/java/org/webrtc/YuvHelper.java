// Stand-in for the media engine's YuvHelper (the engine library is not rebuilt here): rotates I420 planes
// in Java into one packed I420 buffer (Y, then U, then V).
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
  /** Rotates by rotationMode degrees (0, 90, 180, 270) clockwise; dst gets the rotated size. */
  public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
      ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight,
      int rotationMode) {
    int chromaWidth = (srcWidth + 1) / 2;
    int chromaHeight = (srcHeight + 1) / 2;
    rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, rotationMode);
    rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, rotationMode);
    rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, rotationMode);
  }

  private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height,
      ByteBuffer dst, int rotationMode) {
    boolean swap = rotationMode % 180 != 0;
    int dstWidth = swap ? height : width;
    int dstHeight = swap ? width : height;
    int base = src.position();
    for (int y = 0; y < dstHeight; y++) {
      for (int x = 0; x < dstWidth; x++) {
        int sx;
        int sy;
        switch (rotationMode) {
          case 90:
            sx = y;
            sy = height - 1 - x;
            break;
          case 180:
            sx = width - 1 - x;
            sy = height - 1 - y;
            break;
          case 270:
            sx = width - 1 - y;
            sy = x;
            break;
          default:
            sx = x;
            sy = y;
        }
        dst.put(src.get(base + sy * srcStride + sx));
      }
    }
  }
}
