/*
 * Copies a frame's I420 planes into one reused NV21 array, dropping row padding and interleaving V
 * before U.
 */
package com.qiniu.droid.rtc.renderer.video;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;

/**
 * Converts any frame buffer to NV21: a full-size Y plane followed by interleaved V and U at half
 * resolution. The byte array is reused while the frame size stays the same, so a listener must
 * copy the data it keeps.
 */
public class NV21FrameConverter {
    private byte[] nv21Data;

    public NV21Buffer convert(VideoFrame.Buffer buffer) {
        // toI420 returns a buffer that this method owns; it is released once the copy is done.
        VideoFrame.I420Buffer i420 = buffer.toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        // Chroma sizes round up, so odd sides still fit: 641x480 gives chroma 321x240 and an array
        // of 307680 + 154080 = 461760 bytes.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int size = width * height + chromaWidth * chromaHeight * 2;
        if (nv21Data == null || nv21Data.length != size) {
            nv21Data = new byte[size];
        }

        ByteBuffer dataY = i420.getDataY();
        int strideY = i420.getStrideY();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Reading by stride and writing by width drops any padding at the end of each row.
                nv21Data[row * width + col] = dataY.get(row * strideY + col);
            }
        }

        ByteBuffer dataU = i420.getDataU();
        ByteBuffer dataV = i420.getDataV();
        int strideU = i420.getStrideU();
        int strideV = i420.getStrideV();
        int uvStart = width * height;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                // Each chroma position takes two bytes, V then U. Position row 1, column 2 lands
                // at uvStart + (chromaWidth + 2) * 2.
                int out = uvStart + (row * chromaWidth + col) * 2;
                nv21Data[out] = dataV.get(row * strideV + col);
                nv21Data[out + 1] = dataU.get(row * strideU + col);
            }
        }
        i420.release();
        return new NV21Buffer(nv21Data, width, height, null);
    }
}
