/*
 * Checks VideoFrameCapturer's request-then-frame cycle. requestCaptureFrame arms one capture with
 * a path and an observer, and the next checkCaptureFrame consumes that request. It writes a JPEG
 * and tells the observer the path, or null when the file cannot be opened. Test frames put 255 in
 * every byte past a plane's width, so a stride mistake shows up as bright pixels. The second test
 * fixes the output for chroma planes whose strides differ, and both run under Robolectric with
 * JpegYuvImageShadow registered.
 */
package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImageShadow.class)
public class VideoFrameCapturerTest {
  /**
   * A fresh directory for each test, removed afterwards, so a file left by one case never
   * satisfies another case's exists checks.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** A 16x8 frame: each plane holds value in its pixels and 255 in the row padding up to its stride. */
  static VideoRenderer.I420Frame frame(int value, int strideY, int strideU, int strideV) {
    int[] strides = {strideY, strideU, strideV};
    int[] widths = {16, 8, 8};
    int[] rows = {8, 4, 4};
    ByteBuffer[] planes = new ByteBuffer[3];
    for (int i = 0; i < 3; i++) {
      // Each plane is stride times rows bytes: Y with stride 20 is 20*8 = 160 bytes, and U and V
      // with stride 10 are 10*4 = 40 bytes each.
      byte[] plane = new byte[strides[i] * rows[i]];
      for (int j = 0; j < plane.length; j++) {
        // A byte's column is its index modulo the stride, so with stride 20 columns 0-15 get value
        // and columns 16-19 get 255; where the stride equals the width there is no padding at all.
        plane[j] = (byte) (j % strides[i] < widths[i] ? value : 255);
      }
      planes[i] = ByteBuffer.wrap(plane);
    }
    return new VideoRenderer.I420Frame(16, 8, strides, planes);
  }

  @Test
  public void requestedFrameIsWrittenOnceAsJpeg() throws Exception {
    VideoFrameCapturer capturer = new VideoFrameCapturer();
    List<String> told = new ArrayList<>();
    File jpg = new File(folder.getRoot(), "shot.jpg");
    // told::add records every reported path, null included, so the list shows both whether the
    // observer was called and what it was given.
    capturer.requestCaptureFrame(jpg.getPath(), told::add);
    capturer.checkCaptureFrame(frame(128, 20, 10, 10));
    assertEquals(List.of(jpg.getPath()), told);
    BufferedImage image = ImageIO.read(jpg);
    assertEquals(16, image.getWidth());
    assertEquals(8, image.getHeight());
    // Y=U=V=128 is mid grey everywhere: the row padding (255) was skipped.
    for (int x = 0; x < 16; x++) {
      // Masking with 0xFF keeps the blue channel, which is enough for a grey image whose three
      // channels match; the tolerance of 4 allows for JPEG loss and YUV-to-RGB rounding. Row 7 is
      // where a stride error shows most: if its rows were read 16 bytes apart instead of 20, it
      // would start at byte 112 and take in bytes 116-119, which are padding.
      int pixel = image.getRGB(x, 7) & 0xFF;
      assertTrue("pixel " + x + ": " + pixel, Math.abs(pixel - 128) < 4);
    }

    // The request covers one frame only.
    assertTrue(jpg.delete());
    // The same frame again after the delete: nothing reappears and told still holds one entry, so
    // the earlier request was consumed.
    capturer.checkCaptureFrame(frame(128, 20, 10, 10));
    assertFalse(jpg.exists());
    assertEquals(1, told.size());

    // A texture frame writes no file, so the observer is not told.
    capturer.requestCaptureFrame(jpg.getPath(), told::add);
    capturer.checkCaptureFrame(new VideoRenderer.I420Frame(16, 8, 1));
    assertFalse(jpg.exists());
    assertEquals(1, told.size());

    // A path that cannot be opened is told as null, and the request is cleared.
    capturer.requestCaptureFrame(new File(folder.getRoot(), "none/shot.jpg").getPath(), told::add);
    // Strides equal the widths here, so the frame has no padding, and the parent folder does not
    // exist yet, so opening the file fails.
    capturer.checkCaptureFrame(frame(128, 16, 8, 8));
    File later = new File(folder.getRoot(), "none");
    // With the folder created, a retried write would now succeed, so the absent file below shows
    // the failed request was dropped rather than kept.
    assertTrue(later.mkdir());
    capturer.checkCaptureFrame(frame(128, 16, 8, 8));
    assertFalse(new File(later, "shot.jpg").exists());
    // Arrays.asList rather than List.of, because the expected list holds a null, which List.of
    // rejects.
    assertEquals(Arrays.asList(jpg.getPath(), null), told);
  }

  @Test
  public void unequalChromaStridesGiveAnAllZeroImageOfTheFrameSize() throws Exception {
    VideoFrameCapturer capturer = new VideoFrameCapturer();
    File unequal = new File(folder.getRoot(), "unequal.jpg");
    File zero = new File(folder.getRoot(), "zero.jpg");
    // A null observer: both captures must go through without one.
    capturer.requestCaptureFrame(unequal.getPath(), null);
    // Chroma strides 8 and 12 differ; the value 200 makes sure any real pixel data reaching the
    // output would differ from the all-zero reference.
    capturer.checkCaptureFrame(frame(200, 16, 8, 12));
    capturer.requestCaptureFrame(zero.getPath(), null);
    // The reference frame: every plane is zero and its strides equal its widths, so it has no
    // padding either.
    capturer.checkCaptureFrame(frame(0, 16, 8, 8));
    assertEquals(16, ImageIO.read(unequal).getWidth());
    assertEquals(8, ImageIO.read(unequal).getHeight());
    // Byte equality relies on the encoder giving identical output for identical pixels, so unequal
    // strides must yield exactly the 16x8 image of all-zero Y, U and V.
    assertArrayEquals(Files.readAllBytes(zero.toPath()), Files.readAllBytes(unequal.toPath()));
  }
}
