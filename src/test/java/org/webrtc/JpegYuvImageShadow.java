/*
 * Replaces YuvImage.compressToJpeg in tests that register this shadow. It converts the requested
 * rectangle from NV21 to RGB pixel by pixel, then hands the result to an ImageIO JPEG writer at
 * the requested quality.
 */
package org.webrtc;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric has no JPEG encoder behind YuvImage.compressToJpeg (it returns false): this test shadow
 * encodes the NV21 image with the JDK's ImageIO, so the JPEG that the code writes can be read back.
 */
@Implements(YuvImage.class)
public class JpegYuvImageShadow {
  /**
   * The shadowed YuvImage, injected by Robolectric, which gives access to its data, strides and
   * height.
   */
  @RealObject private YuvImage image;

  @Implementation
  protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
    byte[] data = image.getYuvData();
    int[] strides = image.getStrides();
    // The output has the rectangle's size, and each pixel is written at its offset from rect.left
    // and rect.top.
    BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = rect.top; y < rect.bottom; y++) {
      for (int x = rect.left; x < rect.right; x++) {
        int luma = data[y * strides[0] + x] & 0xFF;
        // The chroma plane starts after the full image height of luma rows, and one interleaved
        // pair covers a 2x2 block. For x=5, y=3, both strides 640 and a 480-row image, that is
        // 480*640 + 1*640 + 2*2 = 307844.
        int vu = image.getHeight() * strides[0] + (y / 2) * strides[1] + (x / 2) * 2;
        // NV21 stores V before U in each pair; both are centred at 128.
        int v = (data[vu] & 0xFF) - 128;
        int u = (data[vu + 1] & 0xFF) - 128;
        // The coefficients convert full-range YUV to RGB, and each channel is clamped to 0..255.
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        rgb.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
      }
    }
    // Takes the first JPEG writer ImageIO offers; next() throws if none is registered.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Android's quality range 0..100 maps onto ImageIO's 0.0..1.0.
      param.setCompressionQuality(quality / 100f);
      writer.setOutput(out);
      writer.write(null, new IIOImage(rgb, null, null), param);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double value) {
    // Rounds, then clamps: 260.4 becomes 255 and -3.6 becomes 0.
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
