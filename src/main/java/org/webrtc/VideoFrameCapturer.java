/*
 * Captures a single rendered frame to a JPEG file on request. requestCaptureFrame stores a target
 * path and observer, and the next checkCaptureFrame call does the work. If that frame holds YUV
 * data, it is repacked to NV21, compressed at quality 100 and the observer gets the path, or null
 * on IOException. The pending request is cleared after that one checked frame whatever the
 * outcome, so a non-YUV frame drops the request with no callback.
 */
package org.webrtc;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoFrameCapturer {
  static final String TAG = "VideoFrameCapturer";

  /**
   * Interface for observing a single frame capture.
   */
  public interface FrameCaptureObserver {
    /** Given null when the file could not be written. */
    public void onFrameCaptured(String jpgFileName);
  }

  /**
   * A non-null path means a capture is pending; a later request before the next checked frame
   * replaces both fields.
   */
  private String captureJpgPath;
  private FrameCaptureObserver captureObserver;

  /**
   * Request a frame to be captured and delivered to provided |observer|.
   */
  public void requestCaptureFrame(String absJpgPath, FrameCaptureObserver observer) {
    this.captureJpgPath = absJpgPath;
    this.captureObserver = observer;
  }

  void checkCaptureFrame(VideoRenderer.I420Frame frame) {
    // Check if we are supposed to capture this frame.
    if (captureJpgPath != null) {
      try {
        if (frame.yuvFrame) {
          YuvImage image = I420ToNV21(frame);
          try (FileOutputStream out = new FileOutputStream(captureJpgPath)) {
            image.compressToJpeg(new Rect(0, 0, frame.width, frame.height), 100, out);
          }
          if (captureObserver != null) {
            captureObserver.onFrameCaptured(captureJpgPath);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        if (captureObserver != null) {
          captureObserver.onFrameCaptured(null);
        }
      } finally {
        // Clearing in finally makes each request one-shot, covering success, IOException and
        // skipped non-YUV frames alike.
        captureJpgPath = null;
        captureObserver = null;
      }

    }
  }

  /**
   * Convert I420 frame into NV21.
   */
  private YuvImage I420ToNV21(VideoRenderer.I420Frame frame) {
    // Three separate planes are repacked into NV21; any other plane count is concatenated as it
    // stands.
    if (frame.yuvPlanes.length == 3) {
      // Convert from I420 to NV21
      ByteBuffer dataY = frame.yuvPlanes[0].duplicate();
      ByteBuffer dataU = frame.yuvPlanes[1].duplicate();
      ByteBuffer dataV = frame.yuvPlanes[2].duplicate();

      int chromaWidth = frame.width/2;

      Log.e(TAG, "converting I420ToNV21: strides:" + Arrays.toString(frame.yuvStrides));

      // Without reported strides, rows are taken as tightly packed: luma rows width bytes, chroma
      // rows width/2.
      int strideY = frame.width;
      int strideU = chromaWidth;
      int strideV = chromaWidth;

      if (frame.yuvStrides != null) {
        strideY = frame.yuvStrides[0];
        strideU = frame.yuvStrides[1];
        strideV = frame.yuvStrides[2];
      }

      // NV21 holds width*height luma bytes plus half that again for chroma, e.g. 640x480 gives
      // 307200 + 153600 = 460800 bytes.
      byte[] dataFrame = new byte[(frame.width * frame.height) + (frame.width * frame.height / 2)];

      // preallocate a dummy buffer to skip row padding of the planes.
      byte[] dummy = new byte[frame.width];
      int offset = 0;
      // U and V strides must match for the interleaving below; then copy Y first.
      if (strideU != strideV) {
        Log.e(TAG, "I420 with different strides_u=" + strideU + ", strides_v=" + strideV +" not supported!");
        return new YuvImage(dataFrame, ImageFormat.NV21, frame.width, frame.height, null);
      }

      // Each row copies width bytes, then reads past the stride padding, so offset ends exactly at
      // the start of the chroma area.
      for (int i = 0; i < frame.height; ++i) {
        dataY.get(dataFrame, offset, frame.width);
        offset += frame.width;
        if (strideY > frame.width) {
          dataY.get(dummy, 0, strideY - frame.width);
        }
      }

      // copy uv in interleaved order.
      for (int i = 0; i < frame.height/2; ++i) {
        for (int j = 0; j < frame.width/2; ++j) {
          dataFrame[offset++] = dataV.get();
          dataFrame[offset++] = dataU.get();
        }
        if (strideU > frame.width / 2) {
          dataU.get(dummy, 0, strideU - frame.width / 2);
          dataV.get(dummy, 0, strideV - frame.width / 2);
        }
      }

      return new YuvImage(dataFrame, ImageFormat.NV21, frame.width, frame.height, null);
    } else {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      for (int i = 0; i < frame.yuvPlanes.length; i++) {
        ByteBuffer plane = frame.yuvPlanes[i].duplicate();
        // Writes remaining() bytes starting at index 0 of the plane's backing array.
        byteArrayOutputStream.write(plane.array(), 0, plane.remaining());
      }

      return new YuvImage(byteArrayOutputStream.toByteArray(), ImageFormat.NV21, frame.width, frame.height, frame.yuvStrides);
    }
  }

}
