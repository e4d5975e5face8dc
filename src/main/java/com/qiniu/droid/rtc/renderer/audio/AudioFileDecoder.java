/*
 * Decodes the first audio track of a local file or URL into raw output buffers for audio mixing,
 * feeding compressed samples from a MediaExtractor into a MediaCodec decoder. Callers call open
 * first, which picks the track, starts the decoder and finds the duration. They then loop on
 * readOutputBuffer, following each non-null result with releaseOutputBuffer before the next read.
 * Progress and end of input go to the AudioMixingListener, and failures go both to that listener
 * and to QNRTCNative as SDK error events. requestStop makes a pending or later read return null
 * from another thread, and release frees the extractor and the decoder.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.mixing.AudioMixingListener;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioFileDecoder {
    private static final String TAG = "RTCAudioDecoder";

    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec decoder;
    private AudioMixingListener listener;

    // Last output buffer index returned
    private int outputBufferIndex;

    // Last output buffer returned
    private ByteBuffer outputBuffer;

    /**
     * Track duration in microseconds, or 0 when neither the container nor the metadata fallback
     * reports one; at end of input it is sent as both position and total.
     */
    private long durationUs = 0;

    /**
     * Set by requestStop from another thread and checked at the top of each decode pass; volatile
     * so the loop sees it without the lock. Nothing resets it, so once it is set every later read
     * returns null.
     */
    private volatile boolean stopRequested;

    /**
     * Sample time of the last progress report; while it is 0, every sample is reported.
     */
    private long lastSampleTime = 0;

    /**
     * Must be set before open for open's errors to reach the listener.
     */
    public void setListener(AudioMixingListener listener) {
        this.listener = listener;
    }

    /**
     * Selects only the first track whose MIME starts with "audio". Returns false when there is no
     * such track or the decoder cannot be created; a setDataSource failure is thrown as
     * IOException instead.
     */
    public boolean open(String filePath) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(filePath);

        int trackCount = extractor.getTrackCount();
        Logger.i(TAG, "track count : " + trackCount);

        for (int i = 0; i < trackCount; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String trackType = trackFormat.getString(MediaFormat.KEY_MIME);
            Logger.i(TAG, "track : " + i + " type : " + trackType);

            if (trackType.startsWith("audio")) {
                Logger.i(TAG, "selected track : " + i);
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }

        if (format == null) {
            if (listener != null) {
                listener.onError(22002);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(22002, "MediaExtractor can not find valid audio track"));
            Logger.e(TAG, "cannot find audio track in " + filePath);
            return false;
        }

        String mime = null;
        int sampleRate = -1;
        int channels = -1;

        if (format.containsKey(MediaFormat.KEY_MIME)) {
            mime = format.getString(MediaFormat.KEY_MIME);
        }
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }

        Logger.i(TAG, "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " durationUs: " + durationUs);

        // Configured with no surface and no crypto because the caller reads raw PCM. On failure
        // the listener gets 22004 and open returns false, and release is still needed to free the
        // extractor.
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(22004);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(22004, "Create audio mixing decoder failed"));
            e.printStackTrace();
            return false;
        }

        try {
            // Fallback when the container has no duration, for local paths only. The retriever
            // reports milliseconds, so 3000 becomes 3,000,000 µs. Any failure here is ignored and
            // durationUs stays 0. The retriever is released either way.
            if (durationUs == 0 && !filePath.startsWith("http") && !filePath.startsWith("https")) {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    metadataRetriever.setDataSource(filePath);
                    durationUs = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                } finally {
                    metadataRetriever.release();
                }
                Logger.i(TAG, "get file durationUs: " + durationUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the decoder is configured, so it only changes what getFormat reports. HE-AAC
        // streams declare the core rate and decode at double, so 22050 becomes 44100; HE-AAC v2
        // also doubles the channels, so 1 becomes 2.
        if (format.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            int aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
            Logger.i(TAG, "AAC profile " + aacProfile);
            if (aacProfile == MediaCodecInfo.CodecProfileLevel.AACObjectHE)    // HE-AAC
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
            if (aacProfile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) // HE-AAC v2
            {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels * 2);
            }
        }

        return true;
    }

    /**
     * Lands on the sync sample at or before timeUs, so playback may resume slightly earlier than
     * asked. Before open it only reports error 22005.
     */
    public void seekTo(long timeUs) {
        if (extractor == null) {
            if (listener != null) {
                listener.onError(22005);
            }
            QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(22005, "Audio mixing seek failed"));
            return;
        }
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Sample time of the next compressed sample the extractor will hand out, which is ahead of
     * decoded output; MediaExtractor gives -1 once the samples run out.
     */
    public long getCurrentPosition() {
        return extractor != null ? extractor.getSampleTime() : 0;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Largest capacity among the decoder's output buffers, for sizing a copy buffer; 0 before open
     * or after release.
     */
    public int getMaxOutputBufferSize() {
        int maxSize = 0;
        if (decoder != null) {
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            for (int i = 0; i < outputBuffers.length; ++i) {
                int capacity = outputBuffers[i].capacity();
                Logger.d(TAG, "output buffer " + i +
                        " position:" + outputBuffers[i].position() +
                        " limit:" + outputBuffers[i].limit() +
                        " capacity:" + capacity);
                if (capacity > maxSize)
                    maxSize = capacity;
            }
        }
        Logger.i(TAG, "max output buffer size " + maxSize);
        return maxSize;
    }

    /**
     * Each pass queues at most one compressed sample and then polls once for output, each wait
     * capped at 10,000 µs (10 ms). It loops until a decoded buffer appears, input runs out, or a
     * stop is requested. The returned buffer belongs to the codec, its position and limit frame
     * the valid PCM bytes, and it is only valid until releaseOutputBuffer.
     */
    public synchronized ByteBuffer readOutputBuffer() {
        if (decoder == null)
            return null;

        ByteBuffer decoderInputBuffer;

        while (true) {
            if (stopRequested) {
                Logger.i(TAG, "Stop requested");
                return null;
            }
            int inputBufferIndex = decoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                decoderInputBuffer = decoder.getInputBuffers()[inputBufferIndex];

                int sampleSize = extractor.readSampleData(decoderInputBuffer, 0);
                // At end of input it reports full progress, queues an empty buffer with flags 0,
                // and returns null at once without polling for output.
                if (sampleSize < 0) {
                    Logger.i(TAG, "no more samples are available, last " + lastSampleTime + " dura " + durationUs);
                    if (listener != null) {
                        listener.onPlaying(durationUs, durationUs);
                    }
                    decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                    return null;
                } else {
                    long presentationTime = extractor.getSampleTime();
                    if (listener != null) {
                        // report about playing progress
                        if ((Math.abs(presentationTime - lastSampleTime) > 1000000) || (lastSampleTime == 0)) {
                            listener.onPlaying(presentationTime, durationUs);
                            lastSampleTime = presentationTime;
                        }
                    }
                    decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTime, 0);
                    // Advancing after queueing makes the next pass read the following sample.
                    extractor.advance();
                }
            } else {
                Logger.i(TAG, "wait for available input buffer timeout!!!");
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
            // This poll runs even when no input buffer was free. The three info codes only log and
            // loop; any other value is a valid output index.
            switch (outputBufferIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Logger.i(TAG, "info try again later");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Logger.i(TAG, "output format changed");
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Logger.i(TAG, "output buffers changed");
                    break;
                default:
                    ByteBuffer outputBuffer = decoder.getOutputBuffers()[outputBufferIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Kept so releaseOutputBuffer can hand this index back to the codec.
                    this.outputBuffer = outputBuffer;
                    this.outputBufferIndex = outputBufferIndex;
                    return outputBuffer;
            }
        }
    }

    /**
     * Returns the last read buffer to the codec without rendering. Call it once per non-null read,
     * because the codec cannot reuse an output buffer the caller still holds.
     */
    public void releaseOutputBuffer() {
        if (outputBuffer != null)
            outputBuffer.clear();
        if (decoder != null)
            decoder.releaseOutputBuffer(outputBufferIndex, false);
    }

    /**
     * Takes no lock, so it can reach a read that holds one; that read returns null within about
     * two 10 ms waits.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Synchronized with readOutputBuffer so the codec is not freed in the middle of a read.
     * Afterwards reads and getFormat return null.
     */
    public synchronized void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        format = null;
    }
}
