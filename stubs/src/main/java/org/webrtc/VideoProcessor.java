// Stand-in for the media engine's VideoProcessor (the engine library is not rebuilt here): its frame
// adaptation helper crops and scales a frame in Java (I420, nearest sample) or drops it.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * The library's interface also declares setSink and onFrameCaptured with adaptation parameters,
 * and extends CapturerObserver; this stub declares none of them.
 */
public interface VideoProcessor {
  class FrameAdaptationParameters {
    public final int cropX;
    public final int cropY;
    public final int cropWidth;
    public final int cropHeight;
    public final int scaleWidth;
    public final int scaleHeight;
    public final long timestampNs;
    public final boolean drop;

    public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight,
        int scaleWidth, int scaleHeight, long timestampNs, boolean drop) {
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = cropWidth;
      this.cropHeight = cropHeight;
      this.scaleWidth = scaleWidth;
      this.scaleHeight = scaleHeight;
      this.timestampNs = timestampNs;
      this.drop = drop;
    }
  }

  /** Null when the parameters drop the frame; otherwise a new frame the caller releases. */
  static VideoFrame applyFrameAdaptationParameters(VideoFrame frame,
      FrameAdaptationParameters parameters) {
    if (parameters.drop) {
      return null;
    }
    VideoFrame.Buffer buffer = frame.getBuffer();
    if (parameters.cropX == 0 && parameters.cropY == 0
        && parameters.cropWidth == buffer.getWidth() && parameters.cropHeight == buffer.getHeight()
        && parameters.scaleWidth == buffer.getWidth()
        && parameters.scaleHeight == buffer.getHeight()) {
      buffer.retain();
      return new VideoFrame(buffer, frame.getRotation(), parameters.timestampNs);
    }
    // The library crops and scales through the buffer's own cropAndScale, which keeps a texture
    // frame a texture and filters its samples; here every changed frame becomes an I420 copy taken
    // by nearest sample.
    VideoFrame.I420Buffer src = buffer.toI420();
    JavaI420Buffer dst = JavaI420Buffer.allocate(parameters.scaleWidth, parameters.scaleHeight);
    scalePlane(src.getDataY(), src.getStrideY(), parameters.cropX, parameters.cropY,
        parameters.cropWidth, parameters.cropHeight, dst.getDataY(), dst.getStrideY(),
        parameters.scaleWidth, parameters.scaleHeight);
    scalePlane(src.getDataU(), src.getStrideU(), parameters.cropX / 2, parameters.cropY / 2,
        parameters.cropWidth / 2, parameters.cropHeight / 2, dst.getDataU(), dst.getStrideU(),
        (parameters.scaleWidth + 1) / 2, (parameters.scaleHeight + 1) / 2);
    scalePlane(src.getDataV(), src.getStrideV(), parameters.cropX / 2, parameters.cropY / 2,
        parameters.cropWidth / 2, parameters.cropHeight / 2, dst.getDataV(), dst.getStrideV(),
        (parameters.scaleWidth + 1) / 2, (parameters.scaleHeight + 1) / 2);
    src.release();
    return new VideoFrame(dst, frame.getRotation(), parameters.timestampNs);
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int cropX, int cropY, int cropWidth,
      int cropHeight, ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
    for (int y = 0; y < dstHeight; y++) {
      for (int x = 0; x < dstWidth; x++) {
        int sx = cropX + x * Math.max(cropWidth, 1) / dstWidth;
        int sy = cropY + y * Math.max(cropHeight, 1) / dstHeight;
        dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
      }
    }
  }
}
