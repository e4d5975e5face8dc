/*
 * Turns a QNVideoWaterMark into a GL texture and blends it over the current frame. setWaterMark
 * only swaps the volatile mark and flags the texture as stale. drawWaterMark runs on the GL
 * thread: it re-uploads the texture when flagged, maps the mark's display rectangle into buffer
 * coordinates through the frame's rotation and transform, and draws the texture into that viewport
 * with premultiplied-alpha blending. release frees the texture and the drawer and flags the
 * texture as stale, so a later draw uploads it again.
 */
package com.qiniu.droid.rtc.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;

/**
 * Draws the watermark bitmap into the framebuffer that is bound while a frame is processed. The
 * watermark's x, y, width and height are fractions of the displayed (rotated) frame with the
 * origin at the top left, and alpha scales the bitmap's own alpha. GL calls must run on the
 * processing thread.
 */
public class WaterMarkRenderer {
    private final GlRectDrawer drawer = new GlRectDrawer();
    private volatile QNVideoWaterMark waterMark;
    /**
     * Set by setWaterMark and release and cleared after an upload; it forces the next draw to
     * rebuild the texture.
     */
    private volatile boolean textureDirty;
    private int textureId;

    public void setWaterMark(QNVideoWaterMark waterMark) {
        this.waterMark = waterMark;
        textureDirty = true;
    }

    /**
     * Requires a bitmap and a positive width and height. drawWaterMark itself checks only the mark
     * and its bitmap, and it leaves out a zero-size rectangle later through the viewport test.
     */
    public boolean isReady() {
        QNVideoWaterMark mark = waterMark;
        return mark != null && mark.getBitmap() != null && mark.getWidth() > 0 && mark.getHeight() > 0;
    }

    /**
     * @param rotatedWidth  width of the displayed frame
     * @param rotatedHeight height of the displayed frame
     * @param rotation      clockwise rotation from the buffer to the display, in degrees
     * @param transform     the frame's texture transform, applied by whoever displays the frame
     */
    public void drawWaterMark(int rotatedWidth, int rotatedHeight, int rotation, Matrix transform) {
        QNVideoWaterMark mark = waterMark;
        if (mark == null || mark.getBitmap() == null) {
            return;
        }
        if (textureDirty || textureId == 0) {
            uploadTexture(mark);
            textureDirty = false;
        }
        // A rotation of 90 or 270 swaps the sides: a 720x1280 display of a 1280x720 buffer gives
        // bufferWidth 1280 and bufferHeight 720.
        int bufferWidth = rotation % 180 == 0 ? rotatedWidth : rotatedHeight;
        int bufferHeight = rotation % 180 == 0 ? rotatedHeight : rotatedWidth;

        // Display coordinates (normalised, GL origin at the bottom left) to buffer texture
        // coordinates: the displayed frame samples the buffer at transform * rotation(display).
        Matrix displayToBuffer = new Matrix();
        displayToBuffer.preTranslate(0.5f, 0.5f);
        displayToBuffer.preRotate(rotation);
        displayToBuffer.preTranslate(-0.5f, -0.5f);
        displayToBuffer.postConcat(transform);

        // Flips y to GL's bottom-left origin. With x 0.1, y 0.1, width 0.2 and height 0.1, the
        // RectF is left 0.1, top 0.8, right 0.3 and bottom 0.9, so its top field holds the lower
        // GL edge.
        RectF displayRect = new RectF(mark.getX(), 1f - mark.getY() - mark.getHeight(),
                mark.getX() + mark.getWidth(), 1f - mark.getY());
        RectF bufferRect = new RectF();
        // mapRect maps the corners and returns their bounding box. After any rotation or flip,
        // left and top stay the smallest x and y, which set the viewport origin.
        displayToBuffer.mapRect(bufferRect, displayRect);

        // With rotation 0, an identity transform and a 1280x720 buffer, that rectangle gives
        // viewport x 128, y 576, width 256 and height 72.
        int viewportX = Math.round(bufferRect.left * bufferWidth);
        int viewportY = Math.round(bufferRect.top * bufferHeight);
        int viewportWidth = Math.round(bufferRect.width() * bufferWidth);
        int viewportHeight = Math.round(bufferRect.height() * bufferHeight);
        // A mark that rounds to less than one pixel, or that has zero or negative size, draws
        // nothing.
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return;
        }

        // Viewport coordinates -> buffer -> display -> watermark coordinates, with the bitmap's
        // first row at the top.
        Matrix texMatrix = new Matrix();
        // The chain maps the unit viewport square to bufferRect, then back to display space, then
        // into the mark's unit square. The final vertical flip about 0.5 puts texture row 0, the
        // bitmap's first row, at the top of the mark.
        texMatrix.setRectToRect(new RectF(0, 0, 1, 1), bufferRect, Matrix.ScaleToFit.FILL);
        Matrix bufferToDisplay = new Matrix();
        displayToBuffer.invert(bufferToDisplay);
        texMatrix.postConcat(bufferToDisplay);
        Matrix displayToMark = new Matrix();
        displayToMark.setRectToRect(displayRect, new RectF(0, 0, 1, 1), Matrix.ScaleToFit.FILL);
        texMatrix.postConcat(displayToMark);
        texMatrix.postScale(1f, -1f, 0.5f, 0.5f);

        GLES20.glEnable(GLES20.GL_BLEND);
        // The texture holds premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawer.drawRgb(textureId, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(texMatrix),
                viewportWidth, viewportHeight, viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        textureDirty = true;
        drawer.release();
    }

    private void uploadTexture(QNVideoWaterMark mark) {
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        // The watermark alpha is baked into the bitmap, so blending needs no constant colour.
        Bitmap source = mark.getBitmap();
        // Drawing the source through a Paint with alpha into a new ARGB_8888 bitmap scales every
        // pixel's alpha. For example, alpha 0.5 gives a paint alpha of round(127.5) = 128, and
        // values outside 0 to 1 clamp to 0 or 255.
        Bitmap faded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, mark.getAlpha())) * 255));
        new Canvas(faded).drawBitmap(source, 0, 0, paint);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads the faded copy at mip level 0. The copy is recycled right after, because GL now
        // holds its pixels.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, faded, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        faded.recycle();
    }
}
