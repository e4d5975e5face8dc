/*
 * Turns a WebRTC video frame into an upright JPEG, either decoded into a Bitmap or written to a
 * file. Both public entry points go through the private stream-based convertFrame. That method
 * gets an I420 buffer, rotates it with YuvHelper into the rotated width and height, and repacks
 * the chroma into NV21. It then compresses the result at JPEG quality 100 through YuvImage.
 * saveFrame does the work on a new thread and reports back through FrameSavedCallback on the main
 * looper.
 */
package com.qiniu.droid.rtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class QNUtil {
    private static final String TAG = "QNUtil";

    /**
     * saveFrame posts exactly one of these per call, on the main looper thread; onSaveError
     * receives the exception message.
     */
    public interface FrameSavedCallback {
        void onSaveSuccess();

        void onSaveError(String msg);
    }

    /**
     * Encodes the frame into an in-memory JPEG and decodes it again, so the Bitmap already has the
     * frame's rotation applied and measures the rotated width by the rotated height.
     */
    public static Bitmap convertFrame(VideoFrame videoFrame) {
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        convertFrame(videoFrame, jpegStream);
        byte[] jpegData = jpegStream.toByteArray();
        Logging.i(TAG, "convert frame to Bitmap success.");
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
    }

    /**
     * Returns at once; the conversion and the file write run on a new thread. FileOutputStream
     * truncates an existing file of that name.
     */
    public static void saveFrame(VideoFrame videoFrame, String fileName, FrameSavedCallback callback) {
        // Bound to the main looper rather than the caller's, so the callback runs on the main
        // thread whichever thread calls saveFrame.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File picture = new File(fileName);
            Logging.i(TAG, "save frame picture path: " + picture.getAbsolutePath());
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(picture);
                convertFrame(videoFrame, fos);
                fos.close();
                Logging.i(TAG, "save frame picture success: " + picture.getAbsolutePath());
                handler.post(() -> callback.onSaveSuccess());
            } catch (FileNotFoundException e) {
                Logging.e(TAG, "save frame picture error: " + e.getMessage());
                handler.post(() -> callback.onSaveError(e.getMessage()));
            } catch (IOException e) {
                Logging.e(TAG, "save frame picture error: " + e.getMessage());
                handler.post(() -> callback.onSaveError(e.getMessage()));
            }
        }).start();
    }

    /**
     * Writes the JPEG into output without closing it; the caller owns the stream.
     */
    private static void convertFrame(VideoFrame videoFrame, OutputStream output) {
        // Rotated dimensions swap for 90 and 270 degree frames, e.g. a 640x480 frame with rotation
        // 90 gives width 480 and height 640, the size of the image after I420Rotate.
        int width = videoFrame.getRotatedWidth();
        int height = videoFrame.getRotatedHeight();
        VideoFrame.I420Buffer buffer;
        final boolean shouldRelease;
        // An existing I420 buffer belongs to the frame and is not released here, while toI420
        // makes a new buffer that this method must release.
        if (videoFrame.getBuffer() instanceof VideoFrame.I420Buffer) {
            shouldRelease = false;
            buffer = (VideoFrame.I420Buffer) videoFrame.getBuffer();
        } else {
            shouldRelease = true;
            buffer = videoFrame.getBuffer().toI420();
        }
        //rotate
        ByteBuffer rotatedI420 = ByteBuffer.allocateDirect(width * height * 3 / 2);
        // The target holds Y of width*height bytes plus two quarter-size chroma planes, e.g.
        // 480x640 gives 307200 + 2*76800 = 460800 bytes, written as packed Y, U, V planes.
        YuvHelper.I420Rotate(
                buffer.getDataY(), buffer.getStrideY(),
                buffer.getDataU(), buffer.getStrideU(),
                buffer.getDataV(), buffer.getStrideV(),
                rotatedI420, buffer.getWidth(), buffer.getHeight(),
                videoFrame.getRotation());
        // Release only after I420Rotate has copied the pixels out of the buffer.
        if (shouldRelease)
            buffer.release();

        YuvImage yuvImage;
        Rect rect;

        //to nv21
        rotatedI420.rewind();
        ByteBuffer nv21 = ByteBuffer.allocateDirect(width * height * 3 / 2);

        // YuvImage takes NV21, so the separate U and V planes are interleaved into one VU plane.
        I420toNV21(rotatedI420.array(), nv21.array(), width, height);
        nv21.rewind();

        yuvImage = new YuvImage(nv21.array(),
                ImageFormat.NV21, width, height, null);
        rect = new Rect(0, 0, width, height);

        // Quality 100 keeps the highest JPEG quality; the rect covers the full rotated image.
        yuvImage.compressToJpeg(rect, 100, output);
    }

    /**
     * Copies the Y plane as is, then walks U and V together, writing V first and U second for each
     * chroma sample. E.g. width 4, height 2: ySize 8, uvSize 2, U at 8..9, V at 10..11, giving
     * output bytes 8..11 = V0 U0 V1 U1.
     */
    private static void I420toNV21(byte[] input, byte[] output, int width, int height) {
        if (output == null) {
            output = new byte[input.length];
        }
        int ySize = width * height;
        int uvSize = width * height / 4;
        System.arraycopy(input, 0, output, 0, width * height);
        int indexU = ySize;
        int indexV = indexU + uvSize;
        int indexUV = ySize;
        // Runs uvSize times, and each pass writes two bytes, so output is filled up to ySize +
        // 2*uvSize.
        while (indexU < ySize + uvSize) {
            output[indexUV++] = input[indexV++];
            output[indexUV++] = input[indexU++];
        }
    }
}
