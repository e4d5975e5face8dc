/*
 * Tests the audio file mixer. With no native library, start begins nothing. Once its decoder,
 * resampler and mixer are replaced through reflection by small Java classes, each captured frame
 * mixes in the next chunk of the file. The run is paused, resumed and looped the set number of
 * times, then reports completion and resets its duration. Listener events are posted to the
 * mixer's own handler, whose looper the test idles by hand.
 */
package com.qiniu.droid.rtc.renderer.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.mixing.AudioMixingListener;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFileMixingTest {
    /**
     * Listener event names, in the order delivered.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The first byte of each music chunk handed to the mixer, which shows which chunk of the file
     * was mixed.
     */
    private final List<Byte> mixedMusic = new ArrayList<>();

    /** A decoded file of two 4-byte chunks (first bytes 1 and 2), 0.5 s long. */
    private static class TwoChunkFile extends AudioFileDecoder {
        /**
         * Index of the next chunk to read. seekTo and getCurrentPosition convert it at 250000 µs
         * per chunk.
         */
        int next;

        @Override
        public ByteBuffer readOutputBuffer() {
            // Returns chunk 1 and then chunk 2, numbered by the pre-increment, then null as the
            // end of the file.
            return next < 2 ? ByteBuffer.wrap(new byte[] {(byte) ++next, 0, 0, 0}) : null;
        }

        @Override
        public void seekTo(long timeUs) {
            // Seeking to 0 rewinds to the first chunk, and 250000 µs gives index 1.
            next = (int) (timeUs / 250000);
        }

        @Override
        public long getCurrentPosition() {
            return next * 250000L;
        }

        @Override
        public long getDurationUs() {
            return 500000;
        }

        @Override
        public void releaseOutputBuffer() {
        }
    }

    /**
     * Writes a private field of RTCAudioMixingManager by name on the given instance.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = RTCAudioMixingManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void fileIsMixedLoopTimesThenCompletes() throws Exception {
        RTCAudioMixingManager mixing = new RTCAudioMixingManager(new QNAudioFormat(1, 48000, 16),
                RtcAudioManager.create(RuntimeEnvironment.getApplication(), new QNRTCSetting(), null));
        mixing.setEventListener(new AudioMixingListener() {
            public void onPreparing() { events.add("preparing"); }
            public void onPlaying(long currentUs, long durationUs) { }
            public void onCompleted() { events.add("completed"); }
            public void onStopped() { events.add("stopped"); }
            public void onPaused() { events.add("paused"); }
            public void onResumed() { events.add("resumed"); }
            public void onError(int errorCode) { events.add("error " + errorCode); }
        });
        Field handlerField = RTCAudioMixingManager.class.getDeclaredField("handler");
        handlerField.setAccessible(true);
        // The manager's private handler delivers listener events. Its looper is idled below so
        // that posted events run.
        Handler handler = (Handler) handlerField.get(mixing);

        // without the amix library nothing starts
        mixing.start("/music.mp3", 2);
        // Idling before the empty check ensures any event posted by start would already have been
        // delivered.
        shadowOf(handler.getLooper()).idle();
        assertEquals(new ArrayList<String>(), events);

        // the native resampler and mixer replaced by a copy and a recorder
        TwoChunkFile file = new TwoChunkFile();
        set(mixing, "decoder", file);
        set(mixing, "transformer", new RTCAudioTransformer() {
            // Copies size bytes from src to dst unchanged and reports all of them written, so no
            // rate conversion takes place.
            @Override
            public int resample(long handle, ByteBuffer src, int srcOffset, int size, ByteBuffer dst, int dstOffset) {
                for (int i = 0; i < size; i++) {
                    dst.array()[dst.arrayOffset() + dstOffset + i] = src.get(srcOffset + i);
                }
                return size;
            }

            @Override
            public void destroy(long handle) {
            }
        });
        set(mixing, "mixer", new RTCAudioMixer() {
            // Records only the first byte of the second input, which carries the file's chunks,
            // and reports size bytes mixed.
            @Override
            public int mix(long handle, ByteBuffer first, int firstOffset, float firstVolume, ByteBuffer second,
                           int secondOffset, float secondVolume, ByteBuffer out, int outOffset, int bits, int size) {
                mixedMusic.add(second.get(secondOffset));
                return size;
            }

            @Override
            public void destroy(long handle) {
            }
        });
        set(mixing, "resampledBuffer", ByteBuffer.allocate(64).limit(0));
        set(mixing, "loopCount", 2);
        set(mixing, "isMixing", true);

        // One 4-byte frame of 16-bit mono 48 kHz audio mixes chunk 1, moving the position to
        // 250000 of 500000 µs.
        mixing.onAudioFrameAvailable(ByteBuffer.allocate(4), 4, 16, 48000, 1);
        assertEquals(250000, mixing.getCurrentPosition());
        assertEquals(500000, mixing.getDuration());
        // Pause and resume take effect through the handler, hence the idles after each.
        mixing.pause();
        shadowOf(handler.getLooper()).idle();
        mixing.onAudioFrameAvailable(ByteBuffer.allocate(4), 4, 16, 48000, 1);
        mixing.resume();
        shadowOf(handler.getLooper()).idle();
        for (int i = 0; i < 4; i++) {
            mixing.onAudioFrameAvailable(ByteBuffer.allocate(4), 4, 16, 48000, 1);
        }
        shadowOf(handler.getLooper()).idle();
        // two passes over the file, then the exhausted input mixes one last frame and ends the run
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 1, (byte) 2), mixedMusic.subList(0, 4));
        // Five mixed frames are the one before the pause plus the four after resume. So the frame
        // given while paused was not mixed.
        assertEquals(5, mixedMusic.size());
        assertEquals(List.of("paused", "resumed", "completed"), events);
        // After completion the duration reads 0.
        assertEquals(0, mixing.getDuration());
    }
}
