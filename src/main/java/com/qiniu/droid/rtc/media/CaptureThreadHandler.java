/*
 * Replaces camera frames with a still image by running a repeating task on the given Handler.
 * pushImage converts the bitmap once into an NV21 array sized like the last camera frame. On every
 * tick, imageFrameTask wraps that array in a new VideoFrame and passes it to the listener. The
 * frame rate, the listener and the image state change only through posts to the same Handler, so
 * they take effect in post order; release stops the loop directly.
 */
package com.qiniu.droid.rtc.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;

import com.qiniu.droid.rtc.model.QNImage;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;

/**
 * Runs on the capture thread of a source. While an image is pushed, it sends that image as NV21
 * frames at the capture frame rate to the session listener, in place of camera frames. The image
 * is fitted, with black borders, into the size of the last camera frame, or kept at its own size
 * when no camera frame has been seen.
 */
public class CaptureThreadHandler {

    public interface CaptureSessionListener {
        void forwardFrame(VideoFrame frame);
    }

    private final Handler handler;
    private CaptureSessionListener sessionListener;
    private int frameRate = 15;
    private int lastFrameWidth;
    private int lastFrameHeight;
    private byte[] imageData;
    private int imageWidth;
    private int imageHeight;

    /**
     * Stops itself when imageData is null. Otherwise it reschedules every 1000 / frameRate ms with
     * integer division, so 15 fps gives 66 ms, and a rate of 0 or below falls back to 1000 ms. It
     * keeps ticking without a listener, so frames resume as soon as one is set.
     */
    private final Runnable imageFrameTask = new Runnable() {
        @Override
        public void run() {
            if (imageData == null) {
                return;
            }
            if (sessionListener != null) {
                VideoFrame frame = new VideoFrame(new NV21Buffer(imageData, imageWidth, imageHeight, null), 0,
                        SystemClock.elapsedRealtimeNanos());
                sessionListener.forwardFrame(frame);
                // The frame is released right after forwarding, so a listener that keeps it must
                // retain it first.
                frame.release();
            }
            handler.postDelayed(this, 1000 / Math.max(frameRate, 1));
        }
    };

    public CaptureThreadHandler(Handler handler) {
        this.handler = handler;
    }

    public void setFrameRate(int frameRate) {
        handler.post(() -> this.frameRate = frameRate);
    }

    public void setSessionListener(CaptureSessionListener listener) {
        handler.post(() -> sessionListener = listener);
    }

    /**
     * A non-null image starts the image frames, replacing any earlier image; null stops them.
     */
    public void pushImage(QNImage image) {
        handler.post(() -> {
            // Removing the pending task first keeps a single loop running when images are pushed
            // one after another.
            handler.removeCallbacks(imageFrameTask);
            imageData = null;
            if (image == null || image.getBitmap() == null) {
                return;
            }
            Bitmap bitmap = image.getBitmap();
            int width = lastFrameWidth > 0 ? lastFrameWidth : bitmap.getWidth();
            int height = lastFrameHeight > 0 ? lastFrameHeight : bitmap.getHeight();
            // NV21 needs an even size.
            imageWidth = Math.max(2, width & ~1);
            imageHeight = Math.max(2, height & ~1);
            imageData = toNV21(fitInto(bitmap, imageWidth, imageHeight));
            // The task is posted rather than run inline, so the first image frame goes out right
            // after this task finishes.
            handler.post(imageFrameTask);
        });
    }

    /**
     * Records the size of a camera frame, for the image frames that may follow. The frame itself
     * goes on through the source.
     */
    public void pushFrame(VideoFrame frame) {
        lastFrameWidth = frame.getRotatedWidth();
        lastFrameHeight = frame.getRotatedHeight();
    }

    /**
     * Must run on the handler's thread; stops the image frames at once.
     */
    public void release() {
        handler.removeCallbacks(imageFrameTask);
        imageData = null;
        sessionListener = null;
    }

    /**
     * Letterboxes the image: it is scaled to fit and centred on black. A 1000x500 bitmap in
     * 640x480 gets scale 0.64 and is drawn at 640x320 at y 80, with 80-pixel black bars above and
     * below.
     */
    private static Bitmap fitInto(Bitmap source, int width, int height) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.BLACK);
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2, (height - source.getHeight() * scale) / 2);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return target;
    }

    /**
     * BT.601 limited range: a Y plane, then V and U interleaved for each 2x2 block.
     */
    static byte[] toNV21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                nv21[row * width + col] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    nv21[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
